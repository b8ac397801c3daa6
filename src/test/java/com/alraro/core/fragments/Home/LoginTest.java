/*
 * Tests the login fragment hosted by the home tab and supplies helpers other Home tests reuse.
 * login finds the fragment in the home container, finish runs page-finished callbacks for a URL,
 * and persistedCookies reads the cookie jar the app keeps in shared preferences. Finishing a
 * Dashboard page marks the user logged in, persists the WebView cookies and prompts once to
 * connect a device. Finishing the Login page logs out and clears the cookies, and other pages
 * change neither.
 */
package com.alraro.core.fragments.Home;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.alraro.core.AppTestBase;
import com.alraro.core.MainActivity;
import com.alraro.core.R;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import okhttp3.HttpUrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestBase {

    static LoginFragment login(MainActivity main) {
        return (LoginFragment) main.getHomeContainerFragment().getChildFragmentManager()
                .findFragmentById(R.id.container_framelayout);
    }

    static void finish(WebView web, String url) {
        // Callbacks are armed before loadUrl so the load fires the page-finished handling; idling
        // then runs what that handling posted.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        web.loadUrl(url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String persistedCookies(String url) {
        // A new jar over the same shared preferences reads what the app persisted rather than an
        // in-memory cache. The result is the list's text, "[]" when no cookie matches.
        return new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(
                RuntimeEnvironment.getApplication())).loadForRequest(HttpUrl.parse(url)).toString();
    }

    private String base;

    private WebView launchOnSite() throws Exception {
        base = "https://" + startSite() + "/";
        return login(launch(brandXml(base))).webView;
    }

    @Test
    public void homeTabHostsLoginFragmentThatLoadsTheBrandsLoginPage() throws Exception {
        WebView web = launchOnSite();
        assertEquals(base + "Login.aspx", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void dashboardLogsInSavesCookiesAndPromptsOnceForSettings() throws Exception {
        WebView web = launchOnSite();
        // Stands in for a cookie the site set during login; the dashboard finish should copy it
        // into the persisted jar.
        CookieManager.getInstance().setCookie(base, "session=abc");
        finish(web, base + "Dashboard.aspx");

        assertTrue(HomeFragmentBase.getUserLoggedIn());
        assertTrue(persistedCookies(base).contains("session=abc"));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please connect device as per application compatibility from settings.",
                shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK on the prompt must move the pager to page 3.
        assertEquals(3, ((ViewPager) mainController.get().findViewById(R.id.pager)).getCurrentItem());

        // Cleared so any new alert would show. Logging out and in again must not prompt a second
        // time.
        ShadowAlertDialog.reset();
        finish(web, base + "Login.aspx");
        finish(web, base + "Dashboard.aspx");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void loginPageLogsOutAndClearsCookiesOtherPagesKeepTheState() throws Exception {
        WebView web = launchOnSite();
        CookieManager.getInstance().setCookie(base, "session=abc");
        finish(web, base + "Dashboard.aspx");
        // A page that is neither Dashboard nor Login must leave the logged-in state as it is.
        finish(web, base + "Report.aspx");
        assertTrue(HomeFragmentBase.getUserLoggedIn());

        finish(web, base + "Login.aspx");
        assertFalse(HomeFragmentBase.getUserLoggedIn());
        assertEquals("[]", persistedCookies(base));
    }
}
