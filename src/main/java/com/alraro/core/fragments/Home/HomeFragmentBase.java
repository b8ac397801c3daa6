/*
 * Base for the home pages that wrap a JavaScript-bridged web view pointed at the brand's login and
 * dashboard URLs. Subclasses supply the layout and web view ids. onCreateView reads the URLs,
 * builds a blocking progress dialog and finds the hosting container, and loadWebViewFromSettingUrl
 * then picks the first page. A static login flag shared by all instances gates fingerprint use and
 * decides whether cookies are persisted or cleared. Fingerprint login sends the stored account to
 * the page's login handler, falling back to a credentials dialog. postCardData turns swiped bytes
 * into a hex payload, posts it in the background and then loads the resulting URL.
 */
package com.alraro.core.fragments.Home;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.google.gson.Gson;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.alraro.core.Dashboard;
import com.alraro.core.MainActivity;
import com.alraro.core.R;
import com.alraro.core.TransaxApp;
import com.alraro.core.activityBridge.DashboardSettingBridge;
import com.alraro.core.model.AppUserLoginResult;
import com.alraro.core.model.BrandImpl;
import com.alraro.core.model.UserAccount;
import com.alraro.core.utils.Constants;
import com.alraro.core.utils.UrlUtils;
import com.alraro.service.BrandService;
import com.alraro.service.HttpCookieService;
import com.alraro.service.UserService;

import java.net.URLEncoder;

public abstract class HomeFragmentBase extends Fragment {

    protected BridgeWebView webView;
    protected ProgressDialog stockProgressDialog;
    protected String mDashBoardUrl;
    protected String mLoginUrl;
    protected String mBaseUrl;
    protected String mLaunchUrl;

    /**
     * Static, so every home page instance and getUserLoggedIn see the same state; changed only
     * through setUserLogIn.
     */
    private static Boolean LoggedIn = false;

    /**
     * Found through MainActivity; stays null when the host activity is any other class.
     */
    private HomeContainerFragment homeContainerFragment;


    abstract int getWebViewId();
    abstract int getLayoutId();
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with the activity's inflater and no parent; the inflater passed in is not used
        // for this view.
        View v = layoutInflater.inflate(getLayoutId(), null);

        // Brand URLs are read on each view creation, so a brand change takes effect once the view
        // is rebuilt.
        mLoginUrl = TransaxApp.getmBrand().getLoginUrl();
        mBaseUrl = TransaxApp.getmBrand().getBaseUrl();
        mDashBoardUrl = TransaxApp.getmBrand().getDashboardUrl();

        webView = (BridgeWebView) v.findViewById(getWebViewId());
        webView.getSettings().setJavaScriptEnabled(true);


        //Loading
        stockProgressDialog = new ProgressDialog(getActivity());
        stockProgressDialog.setMessage("Please wait...");
        // Not cancelable, so it blocks the screen until a page-finished handler dismisses it.
        stockProgressDialog.setCancelable(false);

        super.onCreateView(layoutInflater, container, savedInstanceState);

        // Being offline only triggers an alert; creation continues and the view is still returned.
        if (!BrandService.isConnectingToInternet(getActivity()))
        {
            BrandImpl.showNetworkAlert(getActivity());
        }

        if (getActivity().getClass() == MainActivity.class) {
            homeContainerFragment = ((MainActivity) getActivity()).getHomeContainerFragment();
        }

        return v;
    }

    public void loadWebViewFromSettingUrl() {
        //Check URL Redirect
        try {
            mLaunchUrl = DashboardSettingBridge.getInstance().getDefaultWebViewUrl();
        }
        catch (Exception e) {
            // On failure mLaunchUrl keeps whatever value it held before.
            e.printStackTrace();
        }

        // Load web view url from setting
        if (mLaunchUrl != null && !mLaunchUrl.isEmpty()) {
            webView.loadUrl(mLaunchUrl);
            Log.d("Home", "loadWebViewFromSettingUrl->webview.loadUrl :" + mLaunchUrl);
        }
        else {
            Bundle webViewState = DashboardSettingBridge.getInstance().getWebViewState();
            if (webViewState != null) {
                webView.restoreState(webViewState);
            }
            else {
                // Load web view url from Logged In state
                if (!LoggedIn) {
                    webView.loadUrl(mLoginUrl);
                    Log.d("Home", "loadWebViewFromSettingUrl->webview.loadUrl :" + mLoginUrl);
                }
                else {
                    webView.loadUrl(mDashBoardUrl);
                    Log.d("Home", "loadWebViewFromSettingUrl->webview.loadUrl :" + mDashBoardUrl);
                }
            }
        }
        // Shown on every path, including restoreState; the subclass's page-finished handler is
        // what dismisses it.
        stockProgressDialog.show();
    }

    protected void setUserLogIn(boolean isLoggedIn) {
        // Acts only on a change, so repeated dashboard loads do not rewrite cookies each time.
        if (LoggedIn != isLoggedIn) {
            LoggedIn = isLoggedIn;

            if (LoggedIn) {
                // On login the web view's cookies for the base URL are saved as persistent; on
                // logout all saved cookies are cleared.
                String cookieStrings = CookieManager.getInstance().getCookie(mBaseUrl);
                if (cookieStrings != null) {
                    HttpCookieService.saveCookiesAsPersistent(getActivity().getApplicationContext(), mBaseUrl, cookieStrings);
                }
            }
            else {
                HttpCookieService.clearAllPersistentCookies(getActivity().getApplicationContext());
            }
        }
    }

    public static boolean getUserLoggedIn() {
        return LoggedIn;
    }


    protected void resetFingerprintState() {
        // Relies on homeContainerFragment, which onCreateView sets only under MainActivity.
        homeContainerFragment.resetFingerprintState();
    }

    public void processUserLoginFromFingerprint() {
        UserAccount userAccount = UserService.getInstance(getActivity().getApplicationContext()).getUserAccount();
        // With no stored credentials the dialog asks for them, and it calls back here once they
        // are saved.
        if (userAccount.isEmpty()) {
            handleInvalidUsernameAndPassword(null);
        }
        else {
            // Credentials are sent only while the web view shows a page with the login URL's
            // scheme, host and port.
            if (webView == null || !isLoginOrigin(webView.getUrl())) {
                Log.d("Home", "processUserLoginFromFingerprint: current page is not on the login site");
                return;
            }
            Toast.makeText(getActivity(), "Loading...", Toast.LENGTH_LONG).show();
            // The account goes as JSON to the page's "login" handler; a reply with success true is
            // left alone here.
            webView.callHandler("login", new Gson().toJson(userAccount), new CallBackFunction() {
                @Override
                public void onCallBack(String data) {
                    Log.d("Home", "processUserLoginFromFingerprint: onCallBack;; data=" + data);
                    AppUserLoginResult appUserLoginResult = new Gson().fromJson(data, AppUserLoginResult.class);
                    // A reply that parses to null, for example empty data, gets a generic alert; a
                    // failure reply reopens the credentials dialog with its message.
                    if (appUserLoginResult != null ) {
                        if (!appUserLoginResult.success) {
                            handleInvalidUsernameAndPassword(appUserLoginResult.errorMessage);
                        }
                    }
                    else {
                        homeContainerFragment.alertMessage("Fingerprinting", "Something went wrong, please try again later.");
                    }

                }
            });
        }
    }

    /**
     * A null message shows the dialog with no error line, as for a missing account.
     */
    private void handleInvalidUsernameAndPassword(String errorMessage) {
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title("Log in")
                .customView(R.layout.login_dialog, false)
                .positiveText("OK")
                .negativeText("Cancel")
                .build();

        View okButton = dialog.getActionButton(DialogAction.POSITIVE);

        final MaterialEditText accountNumberEditText = (MaterialEditText) dialog.getCustomView().findViewById(R.id.edtAccountNumber);
        final MaterialEditText usernameEditText = (MaterialEditText) dialog.getCustomView().findViewById(R.id.edtUsername);
        final MaterialEditText passwordEditText = (MaterialEditText) dialog.getCustomView().findViewById(R.id.edtPassword);

        if (errorMessage != null && !errorMessage.isEmpty()) {
            final TextView tvErrorMessage = (TextView) dialog.getCustomView().findViewById(R.id.tvErrorMessage);
            tvErrorMessage.setText(errorMessage);
        }

        // OK gets its own listener and dismisses the dialog only after every field passes.
        okButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                String accountNumber = accountNumberEditText.getText().toString();
                String username = usernameEditText.getText().toString();
                String password = passwordEditText.getText().toString();

                // The account number is trimmed and must be non-blank; username and password need
                // only a non-zero length, so spaces alone pass.
                boolean validAccountNumber = accountNumber.trim().length() > 0;
                boolean validUsername = username.length() > 0;
                boolean validPassword = password.length() > 0;


                if (!validAccountNumber) {
                    accountNumberEditText.setError("Required");
                }
                else {
                    accountNumberEditText.clearValidators();
                    accountNumberEditText.setError(null);
                }

                if (!validUsername) {
                    usernameEditText.setError("Required");
                }
                else {
                    usernameEditText.clearValidators();
                    usernameEditText.setError(null);
                }

                if (!validPassword) {
                    passwordEditText.setError("Required");
                }
                else {
                    passwordEditText.setError(null);
                }

                // Each field's error is set or cleared above before this check, so the user sees
                // every problem at once.
                if (validAccountNumber && validUsername && validPassword) {

                    UserAccount userAccount = UserService.getInstance(getActivity().getApplicationContext()).getUserAccount();
                    // Overwrites the stored account's fields and saves it, then retries the login,
                    // which now skips the empty-account branch.
                    userAccount.accountNumber = Integer.parseInt(accountNumber.trim());
                    userAccount.username = username;
                    userAccount.password = password;
                    UserService.getInstance(getActivity().getApplicationContext()).saveUserAccount(userAccount);

                    processUserLoginFromFingerprint();
                    dialog.dismiss();
                }

            }
        });

        dialog.show();
    }

    /**
     * True only when not logged in, the current URL's last segments match the login URL, and both
     * URLs share scheme, host and port.
     */
    public boolean canUseFingerprintOnCurrentPage() {
        boolean canUseFingerprint = false;

        if (webView != null) {
            String currentUrl = webView.getUrl();
            if (!LoggedIn && UrlUtils.lastSegmentsEqual(currentUrl, mLoginUrl) && isLoginOrigin(currentUrl)) {
                canUseFingerprint = true;
            }
        }

        return canUseFingerprint;
    }

    /**
     * Scheme and host compare ignoring case, and the ports must be equal; Uri.getPort gives -1
     * when no port is written, so a URL with an explicit default port differs from one without.
     */
    private boolean isLoginOrigin(String url) {
        if (url == null || mLoginUrl == null) {
            return false;
        }
        Uri current = Uri.parse(url);
        Uri login = Uri.parse(mLoginUrl);
        return current.getScheme() != null && current.getScheme().equalsIgnoreCase(login.getScheme())
                && current.getHost() != null && current.getHost().equalsIgnoreCase(login.getHost())
                && current.getPort() == login.getPort();
    }

    /**
     * Set by checkForAudioPermission once RECORD_AUDIO is granted; the card reader pages need it.
     */
    protected boolean mPermissionGrantedRecordAudio = false;

    //check Permisson For MIC
    protected void checkForAudioPermission() {
        // When the permission is already granted the flag is set at once; when a request is made
        // instead, the flag stays false here.
        if (ContextCompat.checkSelfPermission(getActivity(), permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat
                    .requestPermissions(
                            getActivity(),
                            new String[]{permission.RECORD_AUDIO},
                            Dashboard.PERMISSION_REQUEST_RECORD_AUDIO);
        } else {
            mPermissionGrantedRecordAudio = true;
        }

    }

    /**
     * Payload of the last swiped card.
     */
    private String payload = "";

    /**
     * A swiped card's data, shared by the card reader pages: it goes to the brand's payload URL as
     * a hex payload, and the web view then loads that URL.
     */
    protected void postCardData(byte[] msrData) {
        try {
            // Lowercase hex pairs grouped by four and wrapped in angle brackets: bytes 0A FF 01 02
            // 03 become <0aff0102 03>, with no space after the last group.
            StringBuffer hexString = new StringBuffer();
            hexString.append("<");
            for (int i = 0; i < msrData.length; i++) {
                // Masking with 0xFF maps negative bytes into 0 to 255; single digits get a leading
                // zero.
                String h = Integer.toHexString(0xFF & msrData[i]);
                if (h.length() == 1) {
                    h = "0" + h;
                }

                hexString.append(h);
                if (((i + 1) % 4 == 0) && (i != (msrData.length - 1)))
                    hexString.append(' ');
            }

            hexString.append(">");

            payload = hexString.toString();

            Toast.makeText(getActivity(), "Card swipped Successfully", Toast.LENGTH_LONG).show();
            // The AsyncTask is started on the UI thread, as its execute call requires.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    new POSTDATA().execute("");
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Posts the stored payload in the background, then shows the result in the web view, using its
     * own progress dialog alongside the shared one.
     */
    private class POSTDATA extends AsyncTask<String, Void, String> {
        private String URL;
        private ProgressDialog stockProgressDialog1;

        @Override
        protected String doInBackground(String... params) {
            try {
                // The payload is URL-encoded with the platform default charset and appended to the
                // brand's payload URL; the response is only logged.
                URL = TransaxApp.getmBrand().getPayloadUrl() + URLEncoder.encode(payload);
                String res = Constants.getHtml(URL);
                Constants.debug(res);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Always returns an empty string, so onPostExecute works from the URL field alone.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            stockProgressDialog1.dismiss();
            Constants.debug(result);
            // Hands over from the local dialog to the shared one, which the page-finished handler
            // dismisses once the same URL loads in the web view.
            stockProgressDialog.show();
            webView.loadUrl(URL);
        }

        @Override
        protected void onPreExecute() {
            stockProgressDialog1 = new ProgressDialog(getActivity());
            stockProgressDialog1.setMessage("Please wait...");
            stockProgressDialog1.setCancelable(false);
            stockProgressDialog1.show();
        }

    }
}
