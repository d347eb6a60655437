/*
 * Checks that the terms dialog pushes analytics into the Tag Manager data layer. Showing it on a
 * bare FragmentActivity, under the tag the splash uses, pushes an openScreen event with its page
 * path, page name and brand. Clicking Quit then pushes a uaevent that records a refusal. Each get
 * reads the latest value held under a key, so the second group of asserts only holds after the
 * click has overwritten the first.
 */
package com.peldeto.sa.gtm;

import android.support.v4.app.FragmentActivity;

import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.peldeto.sa.R;
import com.peldeto.sa.fragments.CguDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GTMServiceTest {

    @Test
    public void screenAndClickEventsReachTheDataLayer() {
        DataLayer dataLayer = TagManager.getInstance(RuntimeEnvironment.getApplication()).getDataLayer();
        // The terms dialog, shown as the splash shows it, pushes its screen; its Quit button a click
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CguDialogFragment terms = new CguDialogFragment();
        terms.show(host.getSupportFragmentManager(), "fragment_cgu");
        // Idling runs the pending show transaction and the dialog's start before the data layer is
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals("openScreen", dataLayer.get("event"));
        assertEquals(CguDialogFragment.GTM_PAGE_PATH, dataLayer.get("virtualPageURL"));
        assertEquals("smartapp/android/central/worldwide/connected services/mobile/legal-optin", dataLayer.get("pageName"));
        assertEquals("AP", dataLayer.get("brand"));

        terms.getDialog().findViewById(R.id.btnQuit).performClick();
        assertEquals("uaevent", dataLayer.get("event"));
        assertEquals("Legal-optin", dataLayer.get("eventCategory"));
        assertEquals("Validation::No", dataLayer.get("eventAction"));
        assertEquals("error", dataLayer.get("eventLabel"));
    }
}
