/*
 * Tests fingerprint login on the home tab's login page. A shadowed FingerprintManager reports
 * hardware and enrollment, a site started per test serves as the login origin, and LoginTest's
 * helpers run page-finished callbacks for chosen URLs. A scan shows a dialog whose fields are all
 * required; once filled, the account is saved through UserService and sent to the page as a JSON
 * script call. With an account saved, the page's answer decides whether nothing follows, an error
 * field is shown, or a generic failure appears. Other tests pin which URLs show the button, the
 * alert after a fatal sensor failure, and UserAccount.isEmpty.
 */
package com.alraro.core.fragments.Home;

import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alraro.core.AppTestBase;
import com.alraro.core.MainActivity;
import com.alraro.core.R;
import com.alraro.core.model.UserAccount;
import com.alraro.service.UserService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import static com.alraro.core.fragments.Home.LoginTest.finish;
import static com.alraro.core.fragments.Home.LoginTest.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FingerprintLoginTest extends AppTestBase {

    private ShadowFingerprintManager sensor;
    private MainActivity main;
    private WebView web;
    private String base;

    private void launchOnLoginPage(boolean enrolled) throws Exception {
        // Extracted from the application's own FingerprintManager, so these settings are what the
        // app sees.
        sensor = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setHasEnrolledFingerprints(enrolled);
        // The string from startSite sits between scheme and path. The trailing '/' lets page names
        // be appended directly.
        base = "https://" + startSite() + "/";
        main = launch(brandXml(base));
        web = login(main).webView;
        // Finishing the login page is what brings up the scanner button.
        finish(web, base + "Login.aspx");
    }

    private boolean buttonShown() {
        return main.findViewById(R.id.fingerprint_scanner_button).isShown();
    }

    private MaterialDialog scanFinger() {
        // The shadow reports a successful scan to the app's pending callback, and idling lets the
        // resulting dialog show.
        sensor.authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idle();
        return latest();
    }

    private static MaterialDialog latest() {
        // The cast expects a MaterialDialog; callers use this only after a scan or tap has shown
        // one.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static TextView field(MaterialDialog dialog, int id) {
        return (TextView) dialog.getCustomView().findViewById(id);
    }

    private static void fillIn(MaterialDialog dialog) {
        field(dialog, R.id.edtAccountNumber).setText("42");
        field(dialog, R.id.edtUsername).setText("ann");
        field(dialog, R.id.edtPassword).setText("pw");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void sensorOnLoginPageShowsButtonAndScansWithoutOneItIsHidden() throws Exception {
        launchOnLoginPage(true);
        assertTrue(buttonShown());
        assertEquals("Log in", scanFinger().getTitleView().getText().toString());

        sensor.setIsHardwareDetected(false);
        finish(web, base + "Login.aspx");
        assertFalse(buttonShown());
    }

    @Test
    public void loginDialogRequiresEveryFieldThenSavesAccountAndSendsItToThePage() throws Exception {
        launchOnLoginPage(true);
        MaterialDialog dialog = scanFinger();
        // Submitting the empty form must set "Required" on each field and keep the dialog open.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        for (int id : new int[]{R.id.edtAccountNumber, R.id.edtUsername, R.id.edtPassword}) {
            assertEquals("Required", field(dialog, id).getError());
        }
        assertTrue(dialog.isShowing());

        fillIn(dialog);
        assertFalse(dialog.isShowing());
        UserAccount saved = UserService.getInstance(main).getUserAccount();
        // The account number is stored as a number: 42 concatenates to "42annpw", and it appears
        // unquoted in the JSON below.
        assertEquals("42annpw", saved.accountNumber + saved.username + saved.password);
        String script = shadowOf(web).getLastEvaluatedJavascript();
        // The Java literal unescapes to callHandler("login", "{\"accountNumber\":42,...}"), with
        // the JSON passed as a string argument and its quotes escaped once more. The script is the
        // failure message, so a mismatch prints what was sent.
        assertTrue(script, script.contains("callHandler(\"login\", "
                + "\"{\\\"accountNumber\\\":42,\\\"username\\\":\\\"ann\\\",\\\"password\\\":\\\"pw\\\"}\")"));
    }

    /**
     * Scans with an account already saved, so the app evaluates the login script directly, then
     * hands the page's reply to that script's callback as a JSON value.
     */
    private void answer(String value) {
        sensor.authenticationSucceeds();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pageAnswerDecidesWhatFollows() throws Exception {
        launchOnLoginPage(true);
        UserAccount account = new UserAccount();
        account.accountNumber = 42;
        // Only the account number is set, which isEmpty treats as not empty, so scans skip the
        // dialog.
        UserService.getInstance(main).saveUserAccount(account);
        View button = main.findViewById(R.id.fingerprint_scanner_button);
        answer("{\"success\":true}");
        // {"success":true} must not show any MaterialDialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof MaterialDialog);

        // Each further round starts by tapping the scanner button.
        button.performClick();
        // A refusal shows the page's errorMessage in the dialog's error field. That dialog is
        // dismissed so latest() finds the next one.
        answer("{\"success\":false,\"errorMessage\":\"Bad password\"}");
        assertEquals("Bad password", field(latest(), R.id.tvErrorMessage).getText().toString());
        latest().dismiss();

        button.performClick();
        // A literal JSON null as the reply yields the generic failure text.
        answer("null");
        assertEquals("Something went wrong, please try again later.", latest().getContentView().getText().toString());
    }

    @Test
    public void pageOffTheLoginSiteGetsNoCredentials() throws Exception {
        launchOnLoginPage(true);
        MaterialDialog dialog = scanFinger();
        // The web view moves to another origin while the dialog is open, so filling it in must
        // evaluate no script.
        finish(web, "https://example.com/Login.aspx");
        fillIn(dialog);
        assertNull(shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void fingerprintOnlyOnTheLoginPageOfTheLoginOrigin() throws Exception {
        launchOnLoginPage(true);
        int port = site.getPort();
        for (String url : new String[]{"http://localhost:" + port + "/Login.aspx",
                "https://localhost:" + (port + 1) + "/Login.aspx", "https://127.0.0.1:" + port + "/Login.aspx",
                "https://localhost:" + port + "/Report.aspx"}) {
            finish(web, url);
            assertFalse(url, buttonShown());
        }
        // Host and path match regardless of case and the query is ignored, so this still counts as
        // the login page.
        finish(web, "https://LOCALHOST:" + port + "/login.aspx?next=1");
        assertTrue(buttonShown());
    }

    @Test
    public void tapAfterFatalFailureShowsItsAlert() throws Exception {
        // Without enrolled fingerprints no dialog appears at launch; the error shows only when the
        // button is tapped.
        launchOnLoginPage(false);
        assertFalse(ShadowDialog.getLatestDialog() instanceof MaterialDialog);

        main.findViewById(R.id.fingerprint_scanner_button).performClick();
        assertEquals("No fingerprints registered", latest().getTitleView().getText().toString());
    }

    @Test
    public void accountWithAnyOneFieldIsNotEmpty() {
        // Traced: with only username "" the account is empty. Password "pw" makes it non-empty.
        // Account number 42 with no password is non-empty. Username "ann" with number 0 is
        // non-empty too, so empty strings, null and 0 all count as missing.
        UserAccount account = new UserAccount();
        account.username = "";
        assertTrue(account.isEmpty());
        account.password = "pw";
        assertFalse(account.isEmpty());
        account.password = null;
        account.accountNumber = 42;
        assertFalse(account.isEmpty());
        account.accountNumber = 0;
        account.username = "ann";
        assertFalse(account.isEmpty());
    }
}
