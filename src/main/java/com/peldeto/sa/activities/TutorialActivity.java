/*
 * Shows the onboarding tutorial in a ViewPager and routes the user onward when a page reports its
 * close action. The IS_NEW_PAGE extra switches between the regular multi-page pager and an
 * alternate pager holding a single page. The inner adapter reads the same flag, so the flag must
 * be set before the adapter is built in onCreate. Closing goes to the dashboard in single-page
 * mode and simply finishes when opened from settings. Otherwise it either shows the terms dialog
 * or opens the VIN screen.
 */
package com.peldeto.sa.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.peldeto.sa.DashboardActivity;
import com.peldeto.sa.DatabaseManager;
import com.peldeto.sa.R;
import com.peldeto.sa.fragments.CguDialogFragment;
import com.peldeto.sa.fragments.TutorialFragmentPage;
import com.peldeto.sa.startup.VinScreen;
import com.peldeto.sa.utils.PrefUtils;

public class TutorialActivity extends FragmentActivity implements
        TutorialFragmentPage.TutorialFragmentPageListener {
    private ViewPager mPager;
    private TutorialFragmentStatePagerAdapter mPagerAdapter;

    private boolean isNewPage = false; // flag d'affichage de la page unique du nouveau tutoriel
    public static String IS_NEW_PAGE = "IS_NEW_PAGE";

    public static String EXTRA_VIEW_FROM_SETTINGS = "EXTRA_VIEW_FROM_SETTINGS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setContentView(R.layout.activity_tutorial);

        if (getIntent() != null) {
            isNewPage = getIntent().getBooleanExtra(IS_NEW_PAGE, false);
        }

        // on change la vue du ViewPager pour affichage alternatif
        if(isNewPage) {
            mPager = (ViewPager) findViewById(R.id.tuto_pager_new);
            mPager.setVisibility(View.VISIBLE);

            // Both pagers live in the same layout, so the regular one is hidden to leave only the
            // alternate one visible.
            ViewPager oldPager = (ViewPager) findViewById(R.id.tuto_pager);
            oldPager.setVisibility(View.GONE);

        } else {
            mPager = (ViewPager) findViewById(R.id.tuto_pager);
        }

        mPagerAdapter = new TutorialFragmentStatePagerAdapter(
                getSupportFragmentManager());
        // Keeps up to two pages on each side alive, so neighbouring tutorial steps are already
        // built when swiped to.
        mPager.setOffscreenPageLimit(2);
        mPager.setAdapter(mPagerAdapter);
    }

    @Override
    public void onBackPressed() {
        if (mPager.getCurrentItem() == 0) {
            // If the user is currently looking at the first step, allow the
            // system to handle the
            // Back button. This calls finish() on this activity and pops the
            // back stack.
            super.onBackPressed();
        } else {
            // Otherwise, select the previous step.
            mPager.setCurrentItem(mPager.getCurrentItem() - 1);
        }
    }

    @Override
    public void onCloseClicked() {
        goToNextActivity();
    }

    private void goToNextActivity() {
        if(isNewPage){ // passage direct au tableau de bord après le nouveau tuto
            Intent mainIntent = new Intent(this, DashboardActivity.class);
            // Forwards the FILE_URI extra this activity was started with (null if it was absent)
            // to the dashboard. This activity is not finished here, so it stays on the back stack.
            mainIntent.putExtra("FILE_URI", getIntent().<Uri>getParcelableExtra("FILE_URI"));
            startActivity(mainIntent);
        } else {
            if (getIntent().getBooleanExtra(EXTRA_VIEW_FROM_SETTINGS, false)) {
                finish();
            }
            else {
                final DatabaseManager dbManager = DatabaseManager.getInstance(this);

                // The terms dialog is shown when the terms are not yet validated or when a VIN is
                // already stored. Only a validated user with no stored VIN goes straight to
                // VinScreen.
                if (!dbManager.checkCguValidation() || PrefUtils.getVin(this) != null) {
                    final FragmentManager fm = getSupportFragmentManager();
                    final CguDialogFragment cguDialog = new CguDialogFragment();
                    cguDialog.show(fm, "fragment_cgu");
                } else {
                    Intent mainIntent = new Intent(this, VinScreen.class);
                    startActivity(mainIntent);
                }
            }
        }
    }

    private class TutorialFragmentStatePagerAdapter extends
            FragmentStatePagerAdapter {
        public TutorialFragmentStatePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if(isNewPage) {
                Resources res = getBaseContext().getResources();
                // Every position maps to the same page, built with the configured page count as
                // its index, which is just past the regular indices 0 to count-1. For example,
                // with 4 regular pages the single page is built as newInstance(4, 1).
                return TutorialFragmentPage.newInstance(res.getInteger(R.integer.tuto_num_pages), getCount());
            } else {
                return TutorialFragmentPage.newInstance(position, getCount());
            }
        }

        @Override
        public int getCount() {
            /* le nouveau tutoriel n'affiche qu'une page */
            if(isNewPage) {
                return 1;
            } else {
                // The regular page count comes from an integer resource rather than a constant,
                // and getItem in single-page mode uses the same value.
                Resources res = getBaseContext().getResources();
                return res.getInteger(R.integer.tuto_num_pages);
            }
        }
    }
}
