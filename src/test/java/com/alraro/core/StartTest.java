/*
 * Covers the two outcomes of starting the app. With the brand served, the main screen opens in the
 * brand's colours, with pager pages and tabs matching one to one. With no network, only an alert
 * shows, nothing is started and no brand request is made.
 */
package com.alraro.core;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestBase {

    @Test
    public void servedBrandOpensMainScreenInItsColoursWithOneTabPerPage() throws Exception {
        MainActivity main = launch(brandXml(null));

        // takeRequest returns the first request the brand service received, so the splash screen
        // must ask for brand agent 1 through this path first.
        assertEquals("/GetBrand?brandAgentId=1", brandService.takeRequest().getPath());
        assertEquals(0xff1e3a5f, ((ColorDrawable) main.findViewById(R.id.root).getBackground()).getColor());
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tab_layout);
        // The stub brand shows the check-deposit tab, so both counts are 5.
        assertEquals(5, ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals(5, tabs.getTabCount());
    }

    @Test
    public void noConnectionShowsNetworkAlertAndOpensNothing() throws Exception {
        serveBrand(brandXml(null));
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the shadow reports no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // The sleep gives any background work time to run, and the idle then runs whatever it
        // posted. idleUntil cannot be used here because the expected result is that nothing is
        // started.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Network not available. Please check your internet connection!",
                shadowOf(alert).getMessage().toString());
        assertNull(shadowOf(splash).getNextStartedActivity());
        // No request at all shows the connection is checked before the brand is fetched.
        assertEquals(0, brandService.getRequestCount());
    }
}
