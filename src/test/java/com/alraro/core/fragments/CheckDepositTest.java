/*
 * Tests the check deposit tab of the main screen, with a MockWebServer standing in for the deposit
 * endpoint. openTabLoggedIn points the brand's deposit URL at that server, logs the web view in
 * with a session cookie and a dashboard load, and then selects tab 4. fillForm captures front and
 * back pictures through the camera helpers of CheckTabTestBase and types an amount. The tests
 * cover the login prompt when logged out, the form-encoded upload and the reset after success, a
 * failed upload keeping the form, the rules for enabling the deposit button, and the form
 * surviving activity recreation.
 */
package com.alraro.core.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.alraro.core.MainActivity;
import com.alraro.core.R;
import com.alraro.core.TransaxApp;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CheckDepositTest extends CheckTabTestBase {

    /**
     * Activity under test. Each test reassigns it, and the recreate test replaces it with the
     * rebuilt instance.
     */
    private MainActivity main;

    /** Launches the brand of site localhost depositing to the local server, logs in on the web and opens the tab. */
    private void openTabLoggedIn() throws Exception {
        site = new MockWebServer();
        site.start();
        // The regex matches the first DepositCheckUrl element's text up to the next '<' and writes
        // that '<' back, so the closing tag stays intact and only this URL is redirected to the
        // mock server.
        main = launch(brandXml("localhost").replaceFirst("<DepositCheckUrl>[^<]*<",
                "<DepositCheckUrl>" + site.url("/mobile/depositcheck.aspx") + "<"));
        WebView web = main.findViewById(R.id.webview);
        // The cookie is set for the host the brand uses. The deposit test later expects exactly
        // this value in the upload's Cookie header.
        CookieManager.getInstance().setCookie("https://localhost/", "ASP.NET_SessionId=s1");
        // Arms the shadow so the next loadUrl runs the page-finished callbacks, letting the app
        // react to the dashboard URL as it would to a real page.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        web.loadUrl(TransaxApp.getmBrand().getDashboardUrl());
        shadowOf(Looper.getMainLooper()).idle();
        // Records the latest alert before the tab is selected. The assertSame afterwards proves
        // that opening the tab while logged in raised no new alert, such as the login request.
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(4).select();
        assertSame(latest, ShadowAlertDialog.getLatestAlertDialog());
    }

    private String[] fillForm() {
        // Each capture runs the whole camera round trip and returns the saved file's path. The
        // paths are kept so tests can check whether the files were deleted or kept.
        String[] paths = {capture(main, R.id.btnCaptureFront), capture(main, R.id.btnCaptureBack)};
        ((EditText) main.findViewById(R.id.editTextDepositAmount)).setText("12.50");
        return paths;
    }

    /**
     * Encodes the whole saved JPEG in standard Base64, the form in which the upload carries
     * images. It must run before a successful deposit, because that deposit deletes the file.
     */
    private static String base64(String path) throws Exception {
        return Base64.getEncoder().encodeToString(Files.readAllBytes(new File(path).toPath()));
    }

    private boolean depositEnabled() {
        return main.findViewById(R.id.btnDepositCheck).isEnabled();
    }

    private void deposit() throws Exception {
        main.findViewById(R.id.btnDepositCheck).performClick();
        // Takes the progress dialog that the click showed and idles until it is gone, which marks
        // the upload as finished whatever its outcome.
        Dialog progress = ShadowDialog.getLatestDialog();
        idleUntil(() -> !progress.isShowing());
    }

    private String amount() {
        return ((EditText) main.findViewById(R.id.editTextDepositAmount)).getText().toString();
    }

    /**
     * Current pager page: 0 is home and 4 is the check deposit tab.
     */
    private int tab() {
        return ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem();
    }

    @Test
    public void loggedOutTabAsksForLoginAndOkGoesHome() throws Exception {
        // No cookie is set and no dashboard is loaded here, so the app never sees a login.
        main = launch(brandXml(null));
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(4).select();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please login to use this feature.", shadowOf(alert).getMessage().toString());
        // OK on the login prompt should switch the pager back to page 0.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, tab());
    }

    @Test
    public void depositUploadsAmountAndPicturesWithLoginCookieThenGoesHomeClearingTheForm() throws Exception {
        openTabLoggedIn();
        String[] paths = fillForm();
        // Encoded before depositing, because after success both capture files no longer exist, as
        // the last assertion checks.
        String frontBase64 = base64(paths[0]), backBase64 = base64(paths[1]);
        assertTrue(depositEnabled());

        // One queued response with body "OK", which this test expects the app to treat as success.
        site.enqueue(new MockResponse().setBody("OK"));
        deposit();

        // The upload was already sent during deposit(), so takeRequest returns it without waiting.
        RecordedRequest request = site.takeRequest();
        assertEquals("POST /mobile/depositcheck.aspx HTTP/1.1", request.getRequestLine());
        assertEquals("ASP.NET_SessionId=s1", request.getHeader("Cookie"));
        Map<String, String> form = new HashMap<>();
        // Parses the body as form-encoded data. Fields are split on '&' and each one only at its
        // first '=', because Base64 values can end in '=' padding; the value is then URL-decoded
        // so the '+', '/' and '=' of Base64 come back.
        for (String field : request.getBody().readUtf8().split("&")) {
            String[] pair = field.split("=", 2);
            form.put(pair[0], URLDecoder.decode(pair[1], "UTF-8"));
        }
        // The typed "12.50" arrives as "12.5", so the amount is parsed as a number and reformatted
        // rather than sent as typed.
        assertEquals("12.5", form.get("amount"));
        assertEquals(frontBase64, form.get("frontImage"));
        assertEquals(backBase64, form.get("backImage"));

        assertEquals(0, tab());
        // After success the web view must have loaded this fixed address, and the form is cleared.
        assertEquals("http://www.google.com", shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals("", amount());
        assertNull(preview(main, R.id.frontCheckImageView));
        assertNull(preview(main, R.id.backCheckImageView));
        // One combined check: both capture files are deleted and the button is disabled again.
        assertFalse(new File(paths[0]).exists() || new File(paths[1]).exists() || depositEnabled());
    }

    @Test
    public void refusedOrFailedDepositKeepsTheForm() throws Exception {
        openTabLoggedIn();
        String[] paths = fillForm();
        // Only one response is queued. The first attempt gets status 500, and the shutdown at the
        // end of that iteration makes the second attempt fail to connect, so both a refused and a
        // failed upload are covered.
        site.enqueue(new MockResponse().setResponseCode(500));
        for (int attempt = 0; attempt < 2; attempt++) {
            deposit();

            assertEquals(4, tab());
            assertEquals("12.50", amount());
            assertNotNull(preview(main, R.id.frontCheckImageView));
            assertTrue(new File(paths[0]).exists() && new File(paths[1]).exists() && depositEnabled());
            // Shutting the server down turns the next deposit into a connection failure.
            site.shutdown();
        }
    }

    @Test
    public void depositNeedsBothPicturesAndANumber() throws Exception {
        openTabLoggedIn();
        // A fresh tab with no pictures and no amount.
        assertFalse(depositEnabled());
        EditText amount = main.findViewById(R.id.editTextDepositAmount);
        amount.setText("5");
        // An amount plus the back picture is not enough; the front picture is also required.
        capture(main, R.id.btnCaptureBack);
        assertFalse(depositEnabled());
        capture(main, R.id.btnCaptureFront);
        assertTrue(depositEnabled());
        amount.setText("");
        assertFalse(depositEnabled());
        // "." holds no digit, so it is not a number and the button stays disabled.
        amount.setText(".");
        assertFalse(depositEnabled());
        // A click while the form is invalid must send no request to the server.
        main.findViewById(R.id.btnDepositCheck).performClick();
        assertEquals(0, site.getRequestCount());
    }

    @Test
    public void recreatedScreenKeepsPicturesAndAmount() throws Exception {
        // The tab is never opened and no login happens here; capturing and typing the amount work
        // without them.
        main = launch(brandXml(null));
        fillForm();

        // recreate destroys the activity and builds a new one through saved instance state, so the
        // new instance must restore the pictures and the amount.
        main = mainController.recreate().get();

        assertEquals("12.50", amount());
        assertNotNull(preview(main, R.id.frontCheckImageView));
        assertNotNull(preview(main, R.id.backCheckImageView));
        assertTrue(depositEnabled());
    }
}
