/*
 * Checks TutorialActivity in its three launch modes: first start, the single page of what is new,
 * and opened from the settings. Each mode is a new activity built from an intent with its own
 * extra. The close button on a page decides where the user goes next. The app is reset before and
 * after the test, so that the database, with the terms consent stored in it, and the dashboard
 * mode neither come from nor leak to other tests.
 */
package com.peldeto.sa.activities;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldeto.sa.DashboardActivity;
import com.peldeto.sa.R;
import com.peldeto.sa.TestApp;
import com.peldeto.sa.fragments.CguDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void freshApp() {
        TestApp.reset();
    }

    @Test
    public void pagesPageThroughAndCloseLeadsOn() {
        // First start: eight pages, then the terms
        TutorialActivity tutorial =
                Robolectric.buildActivity(TutorialActivity.class, new Intent(app, TutorialActivity.class)).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.tuto_pager);
        // The first-start pager holds eight pages.
        assertEquals(8, pager.getAdapter().getCount());
        // Moved without animation, then the looper is idled so the pager lays out the page it
        // moved to.
        pager.setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();
        // The pager's second child is taken as page 1.
        View page = pager.getChildAt(1);
        assertEquals(app.getString(R.string.tuto_title_1), ((TextView) page.findViewById(R.id.tuto_title)).getText().toString());
        assertEquals(app.getString(R.string.tuto_text_1_3), ((TextView) page.findViewById(R.id.tuto_page_text3)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.tuto_page_text2).getVisibility());
        assertNotNull(((ImageView) page.findViewById(R.id.tuto_page_image)).getDrawable());
        // On first start, close does not leave the screen. It opens the terms dialog tagged
        // fragment_cgu, once the looper has committed the fragment.
        page.findViewById(R.id.tuto_button_close).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(((CguDialogFragment) tutorial.getSupportFragmentManager()
                .findFragmentByTag("fragment_cgu")).getDialog().isShowing());

        // The single page of what is new, then the dashboard
        tutorial = Robolectric.buildActivity(TutorialActivity.class, new Intent(app, TutorialActivity.class)
                .putExtra(TutorialActivity.IS_NEW_PAGE, true)).setup().get();
        pager = tutorial.findViewById(R.id.tuto_pager_new);
        // In this mode only the what-is-new pager is used, and the main one is hidden.
        assertEquals(View.GONE, tutorial.findViewById(R.id.tuto_pager).getVisibility());
        assertEquals(1, pager.getAdapter().getCount());
        page = pager.getChildAt(0);
        assertEquals(app.getString(R.string.tuto_text_8_2), ((TextView) page.findViewById(R.id.tuto_page_text3)).getText().toString());
        page.findViewById(R.id.tuto_button_close).performClick();
        // After the what-is-new page, close opens the dashboard.
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());

        // From the settings, close only closes
        tutorial = Robolectric.buildActivity(TutorialActivity.class, new Intent(app, TutorialActivity.class)
                .putExtra(TutorialActivity.EXTRA_VIEW_FROM_SETTINGS, true)).setup().get();
        ((ViewPager) tutorial.findViewById(R.id.tuto_pager)).getChildAt(0)
                .findViewById(R.id.tuto_button_close).performClick();
        // Opened from the settings, close just finishes the tutorial.
        assertTrue(tutorial.isFinishing());
    }
}
