/*
 * Displays one tutorial page. newInstance stores the page index and page count in the fragment
 * arguments, onCreateView inflates the layout and binds the views, and onActivityCreated fills
 * them by looking up drawables and strings whose names are built from the index. The host activity
 * must implement TutorialFragmentPageListener, because onAttach casts it and the close button
 * forwards to it. Pages 1, 6 and 8 show extra text views and change the layout weights.
 */
package com.peldeto.sa.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldeto.sa.R;

/**
 * This fragment is used to display one page of the tutorial. The page is an image, a title and a text.<br>
 * The images are loaded from drawable named "tuto_page_index" (tuto_page_1, tuto_page_2 etc.)<br>
 * The string ressources are loaded with base name "tuto_text_" (tuto_text_1, tuto_text_2 etc.)
 * 
 */
public class TutorialFragmentPage extends Fragment {

    private static String ARG_INDEX = "ARG_INDEX";
    /**
     * Bundle key for the page count passed to newInstance; the key text differs from the field
     * name.
     */
    private static String ARG_NUM_PAGES = "ARG_MAX_PAGES";

    private TextView tutoText;
    private TextView tutoText2;
    private TextView tutoText3;
    private TextView headerTitle;

    private ImageView imageScreenshot;
    private ImageView imageClose;
    private TutorialFragmentPageListener mListener;

    public interface TutorialFragmentPageListener {
        public void onCloseClicked();
    }

    /**
     * factory used to create new instances of this fragment.
     */
    public static TutorialFragmentPage newInstance(int number, int maxPages) {
        // Values go into the arguments bundle rather than constructor fields, so they survive when
        // the framework re-creates the fragment.
        TutorialFragmentPage fragment = new TutorialFragmentPage();
        Bundle args = new Bundle();
        args.putInt(ARG_INDEX, number);
        args.putInt(ARG_NUM_PAGES, maxPages);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only binds views here; onActivityCreated runs after this and relies on these fields
        // being set.
        ViewGroup rootView =
                (ViewGroup) inflater.inflate(R.layout.fragment_tutorial_page, container, false);

        imageScreenshot = (ImageView) rootView.findViewById(R.id.tuto_page_image);
        imageClose = (ImageView) rootView.findViewById(R.id.tuto_button_close);
        tutoText = (TextView) rootView.findViewById(R.id.tuto_page_text);
        headerTitle = (TextView) rootView.findViewById(R.id.tuto_title);
        tutoText2 = (TextView) rootView.findViewById(R.id.tuto_page_text2);
        tutoText3 = (TextView) rootView.findViewById(R.id.tuto_page_text3);

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener fails at attach time with a message
            // naming its class.
            mListener = (TutorialFragmentPageListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.getClass() + " should implement interface "
                    + TutorialFragmentPageListener.class.getSimpleName());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without arguments the page keeps its inflated defaults and the close button gets no
        // listener.
        if (getArguments() != null) {
            int index = getArguments().getInt(ARG_INDEX);

            // getIdentifier returns 0 when no resource has that name, e.g. index 3 looks up
            // drawable "tuto_page_3"; the image is set only for a positive ID.
            int resourceId =
                    getActivity().getResources().getIdentifier("tuto_page_" + index, "drawable",
                            getActivity().getPackageName());
            if (resourceId > 0) {
                imageScreenshot.setImageResource(resourceId);
            }

            // load the title of tutorial page
            resourceId =
                    getActivity().getResources().getIdentifier("tuto_title_" + index, "string",
                            getActivity().getPackageName());
            // Unlike the image, this ID has no zero check, so a string "tuto_title_N" must exist
            // for every index shown; setText(0) throws Resources.NotFoundException.
            headerTitle.setText(resourceId);

            // Set action on close button
            imageClose.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // mListener was set in onAttach, which runs before any click can reach this
                    // view.
                    mListener.onCloseClicked();
                }
            });

            // load the string associated to the current page index and display it
            int textId =
                    getActivity().getResources().getIdentifier("tuto_text_" + index, "string",
                            getActivity().getPackageName());
            // Same rule as the title: "tuto_text_N" must exist for each index.
            tutoText.setText(textId);

            // Page 1 fills both extra views from the "_2" and "_3" strings; with height 0 the
            // weights 1.5, 1.5 and 3 split the space 1.5/6 = 25%, 25% and 3/6 = 50%.
            if (index == 1) {
                textId = getActivity().getResources().getIdentifier("tuto_text_" + index + "_2", "string", getActivity()
                        .getPackageName());
                tutoText2.setText(textId);
                tutoText2.setVisibility(View.VISIBLE);
                textId = getActivity().getResources().getIdentifier("tuto_text_" + index + "_3", "string", getActivity()
                        .getPackageName());
                tutoText3.setText(textId);
                tutoText3.setVisibility(View.VISIBLE);
                // Change textview sizes
                tutoText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.5f));

                tutoText2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.5f));
                tutoText3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 3.0f));
            } else if (index == 6 || index == 8) {
                textId = getActivity().getResources().getIdentifier("tuto_text_" + index + "_2", "string", getActivity()
                        .getPackageName());
                tutoText3.setText(textId);
                tutoText3.setVisibility(View.VISIBLE);
                // Change textview sizes
                tutoText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 3.0f));
                tutoText3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 3.0f));
            }

        }

    }

}
