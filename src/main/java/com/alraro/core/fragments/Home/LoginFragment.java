/*
 * Web-based home page: the base class inflates its layout and web view, and this class watches
 * each finished page load. Reaching the dashboard URL marks the user logged in and may prompt them
 * to connect a device, while reaching the login URL marks them logged out. Every finished load
 * then refreshes the fingerprint button. On save, the web view state is handed to the settings
 * bridge so a later load can restore it.
 */
package com.alraro.core.fragments.Home;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.github.lzyzsd.jsbridge.BridgeWebViewClient;
import com.alraro.core.MainActivity;
import com.alraro.core.R;
import com.alraro.core.activityBridge.DashboardSettingBridge;
import com.alraro.core.utils.MobileSwipe;
import com.alraro.core.utils.UrlUtils;

public class LoginFragment extends HomeFragmentBase {


    private AlertDialog.Builder Settingsdialog;

    @Override
    int getLayoutId() {
        return R.layout.dummy;
    }

    @Override
    int getWebViewId() {
        return R.id.webview;
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // The client is set before loadWebViewFromSettingUrl below, so the finish of the first
        // load is seen.
        webView.setWebViewClient(new BridgeWebViewClient(webView) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d("Home", "Login onPageFinished with url:" + url);
                // Dismisses the progress dialog shown by loadWebViewFromSettingUrl or by a card
                // post.
                stockProgressDialog.dismiss();

                // The dashboard check runs first, so a URL that matches both counts as logged in.
                if (UrlUtils.lastSegmentsEqual(url, mDashBoardUrl)) {
                    setUserLogIn(true);
                    try {
                        // The prompt shows only while MobileSwipe.isFirst is false and sets it, so
                        // later dashboard loads skip it.
                        if (!MobileSwipe.isFirst) {
                            MobileSwipe.isFirst = true;
                            Settingsdialog = new AlertDialog.Builder(getActivity());
                            Settingsdialog.setTitle(getActivity().getResources().getString(R.string.app_name));
                            Settingsdialog.setMessage("Please connect device as per application compatibility from settings.");
                            Settingsdialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (MainActivity.class.isInstance(getActivity())) {
                                        ((MainActivity) getActivity()).handleNoDeviceSelected();
                                    }
                                }
                            });
                            Settingsdialog.show();
                        }
                    }
                    catch (Exception ex) {
                        Log.d("Error", ex.toString());
                    }
                }
                else if (UrlUtils.lastSegmentsEqual(url, mLoginUrl)) {
                    setUserLogIn(false);
                }

                // Runs after the login flag may have changed, so the button reflects the new page.
                resetFingerprintState();
            }
        });
        loadWebViewFromSettingUrl();

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle webviewState = new Bundle();
        // Stored in the bridge rather than in outState; loadWebViewFromSettingUrl restores it when
        // no settings URL is set.
        webView.saveState(webviewState);
        DashboardSettingBridge.getInstance().setWebViewState(webviewState);
    }
}
