package com.alraro.core.fragments.Home;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.github.lzyzsd.jsbridge.BridgeWebViewClient;
import com.magtek.mobile.android.mtlib.MTSCRA;
import com.alraro.core.R;
import com.alraro.core.activityBridge.DashboardSettingBridge;
import com.alraro.core.utils.Constants;
import com.alraro.core.utils.UrlUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Home page for the MagTek audio card reader. Once logged in, the reader is opened, and a swiped
 * card's data is posted as IdTechReader posts it.
 */
public class MagTekReader extends HomeFragmentBase {

    /**
     * Static and shared; it is null whenever no reader is set up.
     */
    public static MTSCRA mMTSCRA;

    /**
     * Static, so MainActivity and Dashboard can cancel it. It checks the reader every second while
     * one is set up.
     */
    public static Timer tTimer1;

    private boolean mWebViewDashboardFinished = false;

    /**
     * The connection state last shown; null until the reader first reports one.
     */
    private Boolean mReaderConnected;

    /**
     * The reader reports its events here, on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MTSCRA.EVENT_CONNECTION:
                    showConnectionState(msg.arg1 == MTSCRA.CONNECTED);
                    return true;
                case MTSCRA.EVENT_CARD_DATA:
                    postCardData((byte[]) msg.obj);
                    return true;
                default:
                    return false;
            }
        }
    });

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        webView.setWebViewClient(new BridgeWebViewClient(webView) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d("Home", "MagTek onPageFinished with url:" + url);
                stockProgressDialog.dismiss();

                // The dashboard URL marks the user as logged in and is also the gate for setting
                // up the reader. The login URL marks the user as logged out.
                if (UrlUtils.lastSegmentsEqual(url, mDashBoardUrl)) {
                    mWebViewDashboardFinished = true;
                    setUserLogIn(true);
                } else if (UrlUtils.lastSegmentsEqual(url, mLoginUrl)) {
                    setUserLogIn(false);
                }

                if (getUserLoggedIn()) {
                    // The reader is set up once per login. Later page loads skip setup while
                    // mMTSCRA is non-null.
                    if (mMTSCRA == null)
                        setupReader();
                } else {
                    if (mMTSCRA != null)
                        closedevice();
                }
                resetFingerprintState();
            }
        });
        loadWebViewFromSettingUrl();
        return view;
    }

    private void setupReader() {
        checkForAudioPermission();
        // When permission is not yet granted, nothing starts now. Setup is attempted again on the
        // next page finish while the reader is still null.
        if (mPermissionGrantedRecordAudio && mWebViewDashboardFinished) {
            mMTSCRA = new MTSCRA(handler);
            mMTSCRA.openDevice();

            tTimer1 = new Timer();
            tTimer1.scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    // The timer runs on its own thread, so the check is posted to the main thread.
                    handler.post(doCheckConnection);
                }
            }, 1000, 1000);
        }
    }

    private final Runnable doCheckConnection = new Runnable() {
        public void run() {
            // Opening again finds a reader that was plugged in after the last attempt.
            if (mMTSCRA != null && !mMTSCRA.isDeviceConnected()) {
                mMTSCRA.openDevice();
            }
        }
    };

    private void showConnectionState(boolean connected) {
        Log.d("MagTek", connected ? "CONNECTED" : "DISCONNECTED");
        // Only a change is shown, so the repeated attempts without a reader stay quiet.
        if (mReaderConnected == null || mReaderConnected != connected) {
            mReaderConnected = connected;
            Toast.makeText(getActivity(),
                    connected ? "<<CONNECTED>>" : "Can't detect MagTek reader, please check selected device.",
                    Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle webviewState = new Bundle();
        webView.saveState(webviewState);
        // The web view state is handed to the bridge singleton rather than kept in outState.
        DashboardSettingBridge.getInstance().setWebViewState(webviewState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMTSCRA != null)
            closedevice();
    }

    private void closedevice() {
        Constants.debug("Close Device");
        tTimer1.cancel();
        mMTSCRA.closeDevice();
        mMTSCRA = null;
        mReaderConnected = null;
        // Drops the closed reader's events and checks that are still queued.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    int getLayoutId() {
        return R.layout.magtek;
    }

    @Override
    int getWebViewId() {
        return R.id.webview;
    }
}
