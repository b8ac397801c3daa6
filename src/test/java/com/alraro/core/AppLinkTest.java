/*
 * Checks the app-link path: the manifest must send http and https VIEW links to
 * HandleAppLinkActivity, which forwards to MainActivity when the main screen is running and to
 * SplashScreen when it is not. In both cases the Home web view must end up loading the link. The
 * tests use launch from AppTestBase, which also sets mainController.
 */
package com.alraro.core;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class AppLinkTest extends AppTestBase {

    private static final String LINK = "https://bank.example/Statement.aspx?id=7";

    /**
     * Runs the link handler through create, start and resume, then returns the activity it started
     * next as Robolectric recorded it. The result is null if the handler started nothing.
     */
    private static Intent openLink() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK));
        HandleAppLinkActivity handler = Robolectric.buildActivity(HandleAppLinkActivity.class, view).setup().get();
        return shadowOf(handler).getNextStartedActivity();
    }

    /**
     * The last URL the Home tab's web view was asked to load.
     */
    private static String homeUrl(MainActivity main) {
        return shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void manifestRoutesHttpAndHttpsLinksToHandleAppLinkActivity() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Adding CATEGORY_BROWSABLE and MATCH_DEFAULT_ONLY resolves the intent as a browser link
        // would. If either scheme lacks an intent filter, the resolved name is not the handler.
        for (String scheme : new String[]{"http", "https"}) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://bank.example/a"))
                    .addCategory(Intent.CATEGORY_BROWSABLE);
            assertEquals(HandleAppLinkActivity.class.getName(),
                    pm.resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        }
    }

    @Test
    public void linkWhileMainRunsSelectsHomeAndLoadsIt() throws Exception {
        MainActivity main = launch(brandXml(null));
        // Leaving Home for tab 1 first means the later check that the pager is on item 0 shows the
        // link moved it back.
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tab_layout);
        ((View) tabs.getTabAt(1).getCustomView().getParent()).performClick();
        mainController.pause();

        Intent next = openLink();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Hands the forwarded intent to the already running instance, as a singleTop-style
        // relaunch would.
        mainController.newIntent(next).resume();

        assertEquals(0, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(LINK, homeUrl(main));
    }

    @Test
    public void linkWhileAppNotRunningOpensInHomeInsteadOfLogin() throws Exception {
        assertEquals(SplashScreen.class.getName(), openLink().getComponent().getClassName());

        // launch starts a fresh SplashScreen that does not carry the link intent. This holds only
        // if the handler left the link where the start sequence picks it up.
        assertEquals(LINK, homeUrl(launch(brandXml(null))));
    }
}
