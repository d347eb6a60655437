/*
 * Shows a consent dialog with checkboxes for general terms, location and, in some configurations,
 * mileage, prefilled from values that DatabaseManager has saved. Each checkbox change calls
 * enableBtnValidate, which enables Validate only when every displayed checkbox is checked.
 * Validate records acceptance through DatabaseManager and starts VinScreen, Quit finishes the host
 * activity, and tapping the underlined terms text opens a URL read from resources. Screen opens
 * and button clicks are reported through GTMService, so GTMService.initialize must run before this
 * dialog is created or its push methods throw IllegalStateException.
 */
package com.peldeto.sa.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldeto.sa.DatabaseManager;
import com.peldeto.sa.R;
import com.peldeto.sa.gtm.GTMService;
import com.peldeto.sa.startup.VinScreen;
import com.peldeto.sa.utils.Utils;

import java.util.HashMap;

/**
 * Gives the possibility to check the checkboxes to accept the CGU
 */
public class CguDialogFragment extends DialogFragment implements View.OnClickListener {

    /* declaration of dialog views */
    private Button mBtnValidate;
    private Button mBtnQuit;
    private CheckBox mChkGeneral;
    /**
     * Stays null unless the mileage zone is shown; enableBtnValidate and the prefill both treat
     * null as "not required".
     */
    private CheckBox mChkMileage;
    private CheckBox mChkLocation;
    private TextView mTxtGeneral;
    /**
     * Assigned in onViewCreated before initViews runs, because initViews reads the saved values
     * through it.
     */
    private DatabaseManager dbManager;

    /* GTM tracking */
    public static final String GTM_PAGE_PATH = "/legal-optin";

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them after a
     * configuration change.
     */
    public CguDialogFragment() {
    }

    /**
     * Interface for interaction with the Dialog
     */
    public interface OnFragmentInteractionListener {
        public void onValidateCgu();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // savedInstanceState is null only on the first creation, so a rotation does not push a
        // second open-screen event.
        if (savedInstanceState == null) {
            /* push a GTM event because this is the first time the Fragment is created */
            /* GTM tracking */
            GTMService.getInstance(getActivity()).pushOpenScreenEvent(GTM_PAGE_PATH);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialogfragment_cgu, container, false);

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back press and outside touches do not dismiss the dialog, so the user must choose
        // Validate or Quit.
        setCancelable(false);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        dbManager = DatabaseManager.getInstance(getActivity());
        initViews(view);
        super.onViewCreated(view, savedInstanceState);
    }

    private void initViews(View view) {
        HashMap<String, Integer> dictCgu = dbManager.getCguValidationValues();

        mBtnQuit = (Button) view.findViewById(R.id.btnQuit);
        mBtnQuit.setOnClickListener(this);

        mBtnValidate = (Button) view.findViewById(R.id.btnValidate);
        mBtnValidate.setOnClickListener(this);
        // Starts disabled; the prefill below calls setChecked, which fires the listeners when the
        // state changes, so a fully saved consent re-enables the button.
        mBtnValidate.setEnabled(false);

        mChkGeneral = (CheckBox) view.findViewById(R.id.chkGeneral);
        mChkGeneral.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                enableBtnValidate();
            }
        });

        // The mileage zone is made visible only when app_config matches a fixed brand name,
        // ignoring case, and the Utils country check passes; otherwise mChkMileage stays null.
        if (getActivity().getString(R.string.app_config).equalsIgnoreCase("Peugeot")
                && Utils.isMyPeugeotAvailableForUserCountry()) {
            mChkMileage = (CheckBox) view.findViewById(R.id.chkMileage);
            RelativeLayout zoneMileage =
                    (RelativeLayout) view.findViewById(R.id.zoneChkMileage);
            zoneMileage.setVisibility(View.VISIBLE);
            mChkMileage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    enableBtnValidate();
                }
            });
        }

        mChkLocation = (CheckBox) view.findViewById(R.id.chkLocation);
        mChkLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                enableBtnValidate();
            }
        });

        mTxtGeneral = (TextView) view.findViewById(R.id.txtGeneral);
        UnderlineSpan underlineSpan = new UnderlineSpan();
        SpannableString cgu = new SpannableString(mTxtGeneral.getText());
        // The span runs from 0 to the full text length, so the whole label is underlined to show
        // it is a link.
        cgu.setSpan(underlineSpan, 0, mTxtGeneral.getText().toString().length(), 0);
        mTxtGeneral.setText(cgu);
        mTxtGeneral.setOnClickListener(this);

        // init dialog with saved cgu values
        if (dictCgu != null && dictCgu.size() > 0) {
            // When the map is non-empty each key is expected to be present, because
            // get(...).intValue() on a missing key throws NullPointerException.
            if (dictCgu.get("cgu_general").intValue() == 1) {
                mChkGeneral.setChecked(true);
            }
            // the mileage checkbox only exists when it is displayed
            if (mChkMileage != null && dictCgu.get("cgu_mileage").intValue() == 1) {
                mChkMileage.setChecked(true);
            }
            if (dictCgu.get("cgu_location").intValue() == 1) {
                mChkLocation.setChecked(true);
            }

        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {

        // One listener serves three views, so the clicked view is matched by reference.
        if (v == mBtnQuit) {
            GTMService.getInstance(getActivity()).pushClickEvent("Legal-optin", "Validation::No", "error");
            getActivity().finish();
        } else if (v == mBtnValidate) {
            GTMService.getInstance(getActivity()).pushClickEvent("Legal-optin", "Validation::Yes", "Ok");

            // Acceptance is saved before VinScreen starts; the dialog itself is not dismissed
            // here.
            dbManager.insertCguValidation();
            Intent myIntent = new Intent(getActivity(), VinScreen.class);
            startActivity(myIntent);
        } else if (v == mTxtGeneral) {
            String url = getResources().getString(R.string.cgu_url);
            if (!(url.startsWith("http://") || url.startsWith("https://"))) {
                url = "http://" + url;
            }
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
        }
    }

    /**
     * Enable the Validate button if all mandatory checkboxes are checked (Mileage only when it is displayed)
     */
    private void enableBtnValidate() {
        boolean enable = false;
        // Example: general and location checked with mChkMileage null gives enabled; the same with
        // mileage shown but unchecked gives disabled.
        if (mChkGeneral.isChecked()
                && ((mChkMileage != null && mChkMileage.isChecked()) || mChkMileage == null)
                && mChkLocation.isChecked()) {
            enable = true;
        }

        if (enable) {
            mBtnValidate.setEnabled(true);
        } else {
            mBtnValidate.setEnabled(false);
        }

    }
}
