/*
 * Shows the unsupported-VIN layout and passes a click on its change-VIN button to the hosting
 * activity. onAttach requires that activity to implement OnFragmentInteractionListener, and the
 * click handler built in onCreateView calls it.
 */
package com.peldeto.sa.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peldeto.sa.R;

/**
 * This fragment tells the user that the vehicle of the entered VIN is not supported, and offers to modify the VIN.
 */
public class VinErrorFragment extends Fragment {

    /**
     * Set in onAttach, which runs before onCreateView, so it is already in place when the button
     * can first be clicked.
     */
    private OnFragmentInteractionListener mListener;

    public interface OnFragmentInteractionListener {
        public void onModifyVinClick();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_vin_error, container, false);

        rootView.findViewById(R.id.button_change_vin).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mListener.onModifyVinClick();
            }
        });
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener is rejected at attach time, with a
            // ClassCastException naming its class and the interface.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.getClass() + " should implement interface "
                    + OnFragmentInteractionListener.class.getSimpleName());
        }
    }
}
