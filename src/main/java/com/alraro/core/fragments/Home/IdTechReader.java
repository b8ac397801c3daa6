/*
 * Connects a UniMag card reader, through the IDTech SDK, to a home fragment whose WebView shows
 * either a login page or a dashboard. When a page finishes loading, the URL decides whether the
 * user is logged in. A logged-in user gets the profile database opened and, once audio permission
 * is granted and the dashboard has loaded, a background task builds the reader and starts a
 * one-second timer. That timer arms a swipe whenever the reader is connected and idle, and can
 * start auto config while still waiting for power-up. SDK callbacks update shared flags and post
 * Runnables to one Handler for dialogs, toasts and logs, and swiped card data goes on to
 * postCardData.
 */
package com.alraro.core.fragments.Home;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.Common;
import IDTech.MSR.uniMag.UniMagTools.uniMagReaderToolsMsg;
import IDTech.MSR.uniMag.UniMagTools.uniMagSDKTools;
import IDTech.MSR.uniMag.uniMagReader;
import IDTech.MSR.uniMag.uniMagReaderMsg;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.github.lzyzsd.jsbridge.BridgeWebViewClient;
import com.alraro.core.MainActivity;
import com.alraro.core.R;
import com.alraro.core.activityBridge.DashboardSettingBridge;
import com.alraro.core.sqlite.ProfileDatabase;
import com.alraro.core.utils.Constants;
import com.alraro.core.utils.UrlUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements both SDK listener interfaces, so this one instance is passed as the callback target
 * to uniMagReader and to uniMagSDKTools.
 */
public class IdTechReader extends HomeFragmentBase implements uniMagReaderMsg, uniMagReaderToolsMsg {

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Replaces the WebView client so that each finished page load also drives login state and
        // the reader's life cycle.
        webView.setWebViewClient(new BridgeWebViewClient(webView) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d("Home", "IdTech onPageFinished with url:" + url);
                Log.d("reader", "id-tech.....web..." + url);
                stockProgressDialog.dismiss();

                // Only a dashboard match sets mWebViewDashboardFinished, which setupReader
                // requires. A URL matching neither page leaves the login flag as it was.
                if (UrlUtils.lastSegmentsEqual(url, mDashBoardUrl)) {
                    Log.d("WebLoad", "matches dashboard");
                    mWebViewDashboardFinished = true;
                    setUserLogIn(true);
                } else if (UrlUtils.lastSegmentsEqual(url, mLoginUrl)) {
                    Log.d("WebLoad", "matches login");
                    setUserLogIn(false);
                }

                // Each logged-in page load reopens the profile database, closing any earlier
                // instance first, and re-reads the auto-config choice that initializeReader acts
                // on.
                if (getUserLoggedIn()) {
                    if (profileDatabase != null)
                        profileDatabase.closeDB();
                    profileDatabase = new ProfileDatabase(getActivity());
                    profileDatabase.initializeDB();
                    isUseAutoConfigProfileChecked = profileDatabase.getIsUseAutoConfigProfile();

                    // The reader is built only once; later dashboard loads keep the existing one.
                    if (myUniMagReader == null)
                        setupReader();
                } else {
                    // closedevice calls methods on both the static reader and the static timer, so
                    // it runs only when both are set.
                    if (myUniMagReader != null && tTimer1 != null)
                        closedevice();
                }
                resetFingerprintState();
            }
        });
        loadWebViewFromSettingUrl();
        return view;
    }

    private void setupReader() {
        // If either flag is false, nothing starts and the reader stays null, so a later logged-in
        // page load calls this again.
        checkForAudioPermission();//Check Permission
        if (mPermissionGrantedRecordAudio && mWebViewDashboardFinished)//To proceed, all permission and WEBVIEW Home should be loaded
            new Load().execute();
    }

    //onSaveInstanceState
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView state goes into the shared bridge singleton rather than into outState.
        Bundle webviewState = new Bundle();
        webView.saveState(webviewState);
        DashboardSettingBridge.getInstance().setWebViewState(webviewState);
    }

    /**
     * Runs on the AsyncTask's worker thread, called from Load.doInBackground. Any earlier reader
     * is unregistered and released first, so only one reader stays registered with this listener.
     */
    private void initializeReader(uniMagReader.ReaderType type) {
        if (myUniMagReader != null) {
            myUniMagReader.unregisterListen();
            myUniMagReader.release();
            myUniMagReader = null;
        }
        myUniMagReader = new uniMagReader(this, getActivity(), type);
        if (myUniMagReader != null) {
            myUniMagReader.setVerboseLoggingEnable(true);
            myUniMagReader.registerListen();

            String fileNameWithPath = null;
            {
                // The XML is copied out of the raw resources on every call; a failed copy or a
                // missing file leaves the path null.
                fileNameWithPath = getConfigurationFileFromRaw();
                if (false == isFileExist(fileNameWithPath)) {
                    fileNameWithPath = null;
                }
            }

            // A stored profile is used only when the database holds one; the connect is then
            // queued after one second. Without a stored profile nothing connects here, and
            // isWaitingForPowerUp stays true, so the timer starts auto config instead.
            if (isUseAutoConfigProfileChecked) {
                if (true == profileDatabase.updateProfileFromDB()) {
                    profile = profileDatabase.getProfile();
                    // The timer then leaves auto config alone: the stored profile is used.
                    isWaitingForPowerUp = false;
                    Log.d("Unimag", "AutoConfig profile has been loaded.");
                    handler.postDelayed(doConnectUsingProfile, 1000);
                } else {
                    Log.d("Unimag", "No profile found. Please run AutoConfig first.");
                }
            } else {
                // Without the auto-config option, the SDK loads its settings from the copied XML
                // file, or gets null if the copy failed.
                myUniMagReader.setXMLFileNameWithPath(fileNameWithPath);
                myUniMagReader.loadingConfigurationXMLFile(true);
            }

            // The tools object is bound to this reader and its proxy is handed back to the reader,
            // so firmware callbacks also arrive at this fragment.
            firmwareUpdateTool = new uniMagSDKTools(this, getActivity());
            firmwareUpdateTool.setUniMagReader(myUniMagReader);
            myUniMagReader.setSDKToolProxy(firmwareUpdateTool.getSDKToolProxy());

        }

    }

    /**
     * The do-while(false) works as a block that can be left with break: a null path gives false
     * without touching the file system.
     */
    private boolean isFileExist(String path) {
        boolean ret = false;
        do {
            if (null == path) {
                break;
            }

            File file = new File(path);
            ret = file.exists();
        } while (false);

        return ret;
    }

    private String getConfigurationFileFromRaw() {
        String fileName = "idt_unimagcfg_default.xml";
        return getXMLFileFromRaw(fileName);
    }

    /**
     * Reads the whole raw resource into a buffer sized by available(), writes it to app-private
     * storage, and returns the full path of the copy. For a files directory of /x/files, the
     * result is /x/files/idt_unimagcfg_default.xml. Any exception on the way makes the result
     * null.
     */
    private String getXMLFileFromRaw(String fileName) {
        do {
            int size;
            try {
                InputStream in = getResources().openRawResource(R.raw.idt_unimagcfg_default);
                size = in.available();
                byte[] buffer = new byte[size];
                in.read(buffer);
                in.close();

                FileOutputStream fout;
                // Removes any earlier copy before the new one is written.
                getActivity().deleteFile(fileName);
                fout = getActivity().openFileOutput(fileName, Context.MODE_PRIVATE);

                fout.write(buffer);
                fout.close();

                File filesDir = getActivity().getFilesDir();
                fileName = filesDir.getParent() + File.separator + filesDir.getName();
                fileName += File.separator + "idt_unimagcfg_default.xml";

            } catch (Exception e) {
                e.printStackTrace();
                fileName = null;
                break;
            }
        } while (false);
        return fileName;
    }

    @Override
    public void onReceiveMsgChallengeResult(int result, byte[] data) {

    }

    private UniMagTopDialog dlgTopShow = null;
    private UniMagTopDialog dlgSwipeTopShow = null;

    private UniMagTopDialogYESNO dlgYESNOTopShow = null;

    private uniMagSDKTools firmwareUpdateTool = null;
    /**
     * Re-read from the database on each logged-in page load. It picks between connecting with a
     * stored profile and loading the XML file.
     */
    private boolean isUseAutoConfigProfileChecked = false;
    /**
     * Last auto-config progress percentage. A nonzero value at connect time makes the status
     * mention auto config; connect and disconnect reset it to 0.
     */
    private int percent = 0;
    private boolean isReaderConnected = false;
    /**
     * True while a swipe is armed, which stops the timer from arming another. Card data, timeout,
     * failure, disconnect, firmware result and onResume clear it.
     */
    private boolean isWaitingForCommandResult = false;
    /**
     * Starts true so the timer launches the first auto config. The timer clears it when that
     * search starts, and so does a stored profile.
     */
    private boolean isWaitingForPowerUp = true;
    /**
     * Stops a second auto-config search from starting while one runs. Completion and disconnect
     * clear it.
     */
    private boolean autoconfig_running = false;
    /**
     * Log text built up from auto-config progress; setting it to null makes the next entry start a
     * fresh text.
     */
    String strProgressInfo = "";
    private StructConfigParameters profile = null;
    private ProfileDatabase profileDatabase = null;
    private String popupDialogMsg = null;
    private final Handler handler = new Handler();
    /**
     * Start time of the current timed step: connecting, the armed swipe, or auto config. The
     * status and dialog texts report the time elapsed since it.
     */
    private long beginTime = 0;
    private long beginTimeOfAutoConfig = 0;

    /**
     * Static, so it outlives this fragment instance. Load.onPostExecute creates it, and
     * closedevice or onDestroy cancels it.
     */
    public static Timer tTimer1;

    @Override
    public void onReceiveMsgUpdateFirmwareProgress(int v) {
        Log.d("Demo Info", "v = " + v);
        statusText = "Updating firmware, " + v + "% finished.";
        msrData = null;
        handler.post(doUpdateStatus);
    }

    @Override
    public void onReceiveMsgUpdateFirmwareResult(int v) {
        Log.d("UpdateFirmwareResult", "v = " + v);
        isWaitingForCommandResult = false;
        switch (v) {
            case 301:
                statusText = "Update firmware succeed.";
                break;

            case 302:
                statusText = "Update firmware failed, cannot enter boot load mode.";
                break;

            case 303:
                statusText = "Update firmware failed, cannot download block data.";
                break;

            case 304:
                statusText = "Update firmware failed, cannot end download block.";
                break;

            case 305:
                statusText = "Update firmware timeout.";
                break;

            case 306:
                statusText = "Update firmware failed, need to set BIN file first";
                break;

            case 307:
                statusText = "Update firmware failed, need to get challenge first.";
                break;

            case 308:
                statusText = "Update firmware failed, need input 8 bytes data.";
                break;

            case 309:
                statusText = "Update firmware failed, need input 24 bytes data.";
                break;

            default:
                break;
        }
        msrData = null;
        handler.post(doUpdateStatus);
    }

    private long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Gives hours:minutes:seconds with no zero padding. For example, 3,725,000 ms elapsed gives
     * 3725 s, which shows as "1:2:5".
     */
    private String getTimeInfo(long begin) {
        long now = getCurrentTime();
        int timeInSeconds = (int) (now - begin) / 1000;
        int hours, minutes, seconds;
        hours = timeInSeconds / 3600;
        minutes = (timeInSeconds % 3600) / 60;
        seconds = timeInSeconds % 60;
        return hours + ":" + minutes + ":" + seconds;
    }

    private boolean mWebViewDashboardFinished = false;

    @Override
    public boolean getUserGrant(int Status, String message) {
        boolean bret = false;
        Log.d(" getUserGrant:", message);
        switch (Status) {
            case 0:
                bret = true;
                break;
            case 1:
                bret = true;
                break;
            case 2:
                bret = true;
                break;
            case 4:
                bret = true;
                break;
            default:
                break;
        }
        return bret;
    }

    @Override
    public void onReceiveMsgAutoConfigCompleted(StructConfigParameters profile) {
        Log.d("AutoConfigCompleted", "A profile has been found, trying to connect...");
        autoconfig_running = false;
        beginTimeOfAutoConfig = beginTime;
        this.profile = profile;
        profileDatabase.setProfile(profile);
        profileDatabase.insertResultIntoDB();
        handler.postDelayed(doConnectUsingProfile, 1000);
    }

    @Override
    public void onReceiveMsgAutoConfigProgress(int v) {
        percent = v;
        statusText = "Searching the configuration automatically, " + v + "% finished.(" + getTimeInfo(beginTime) + ")";
        msrData = null;
        beginTimeOfAutoConfig = beginTime;
        handler.post(doUpdateAutoConfigProgress);
    }
    // for Auto Config
    private final Runnable doUpdateAutoConfigProgress = new Runnable() {
        public void run() {

            try {
                Log.d("Command Info", statusText);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };
    /**
     * Replaces any progress dialog that is showing with a new indeterminate one. Connect, card
     * data, disconnect, timeout and swipe prompts dismiss it.
     */
    private final Runnable doUpdateAutoConfigProgressMy = new Runnable() {
        public void run() {

            try {
                if (dialogProgess != null)
                    dialogProgess.dismiss();
                dialogProgess = ProgressDialog.show(getActivity(), "", "Connecting Automatically Please Wait......", true);

                Log.d("Command Info", statusText);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };
    ProgressDialog dialogProgess;

    @Override
    public void onReceiveMsgAutoConfigProgress(int nProgressStep, double dProgressValue, String strCfgName) {
        if (strProgressInfo == null)
            strProgressInfo = "(" + strCfgName + ") <" + nProgressStep + "%>,Result=" + Common.getDoubleValue(dProgressValue);
        else
            strProgressInfo += ("\n(" + strCfgName + ") <" + nProgressStep + "%>,Result=" + Common.getDoubleValue(dProgressValue));
        Log.d("**__@__**", "demo = " + strProgressInfo);
        handler.post(doUpdateAutoConfigProgressInfo);
    }

    private final Runnable doUpdateAutoConfigProgressInfo = new Runnable() {
        public void run() {

            try {
                if (strProgressInfo != null)
                    Log.d("strProgressInfo", strProgressInfo);
                else
                    Log.d("strProgressInfo", "Blank");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };
    /**
     * statusText and msrData are written by callbacks and read later by the posted Runnables, so a
     * later callback can overwrite them before a Runnable runs.
     */
    private String statusText = null;
    private String strMsrData = null;
    private byte[] msrData = null;

    @Override
    public void onReceiveMsgCardData(byte flagOfCardData, byte[] cardData) {
        // The swipe is over, so the timer may arm the next one.
        isWaitingForCommandResult = false;
        /* Card Error */
        if ((cardData.length > 5) && (cardData[0] == '%') && (cardData[1] == 'E')) {
            statusText = "Swipe error. Please try again.";
            msrData = new byte[cardData.length];
            System.arraycopy(cardData, 0, msrData, 0, cardData.length);
            handler.post(doHideSwipeTopDlg);
            handler.post(doUpdateStatus);
            return;
        }

        // Masking leaves originFlag as either 0 or 0x04, and strMsrData gets the text for both
        // values.
        byte originFlag = (byte) (flagOfCardData & 0x04);

        if (originFlag == 0) {
            strMsrData = new String(cardData);
        }

        if (originFlag == 0x04) {
            strMsrData = new String(cardData);
        }

        // A private copy is posted, so the SDK's cardData array is not read later on the Handler
        // thread.
        msrData = new byte[cardData.length];
        System.arraycopy(cardData, 0, msrData, 0, cardData.length);
        handler.post(doHideTopDlg);
        handler.post(doHideSwipeTopDlg);
        handler.post(doUpdateTVS);

        if (dialogProgess != null)
            dialogProgess.dismiss();
    }

    /**
     * Reads msrData when it runs, not when it was posted.
     */
    private final Runnable doUpdateTVS = new Runnable() {
        public void run() {
            postCardData(msrData);
        }
    };

    /**
     * Logs statusText and a hex dump of msrData, with two lower-case digits per byte and a space
     * after every fourth byte except the last. For example, bytes 25 45 01 02 0A give "<25450102
     * 0a>".
     */
    private final Runnable doUpdateStatus = new Runnable() {
        public void run() {

            try {
                Log.d("Command Info", statusText);
                if (msrData != null) {
                    StringBuffer hexString = new StringBuffer();

                    hexString.append("<");
                    for (int i = 0; i < msrData.length; i++) {
                        String h = Integer.toHexString(0xFF & msrData[i]);

                        if (h.length() == 1)
                            h = "0" + h;

                        hexString.append(h);
                        if (((i + 1) % 4 == 0) && (i != (msrData.length - 1))) {
                            hexString.append(' ');
                        }
                    }
                    hexString.append(">");
                    Log.d("textAreaBottom", hexString.toString());

                } else {
                    Log.d("textAreaBottom", "Blank");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    @Override
    public void onReceiveMsgCommandResult(int commandID, byte[] result) {

        return;
    }

    @Override
    public void onReceiveMsgConnected() {

        isReaderConnected = true;
        if (percent == 0) {
            if (profile != null)
                if (profile.getModelNumber().length() > 0)
                    statusText = "Now the UniMag Unit is connected.(" + getTimeInfoMs(beginTime) + "s, with profile " + profile.getModelNumber() + ")";
                else
                    statusText = "Now the UniMag Unit is connected.(" + getTimeInfoMs(beginTime) + "s)";
            else
                statusText = "Now the UniMag Unit is connected. (" + getTimeInfoMs(beginTime) + "s)";

        } else {
            if (profile != null)
                statusText = "Now the UniMag Unit is connected.(" + getTimeInfoMs(beginTime) + "s, Profile found at " + percent + "% named " + profile.getModelNumber() + ",auto config last " + getTimeInfoMs(beginTimeOfAutoConfig) + "s)";
            else
                statusText = "Now the UniMag Unit is connected. (" + getTimeInfoMs(beginTime) + "s, Profile found at " + percent + "%,auto config last " + getTimeInfoMs(beginTimeOfAutoConfig)
                        + "s)";
            percent = 0;
        }

        // Hides both dialogs, then logs the state, shows the toast and logs the status, all in
        // posting order on the Handler.
        handler.post(doHideTopDlg);
        handler.post(doHideSwipeTopDlg);

        handler.post(doUpdateTV);
        handler.post(doUpdateToast);

        msrData = null;
        handler.post(doUpdateStatus);
        handler.post(doUpdateAutoConfigProgressInfo);

        if (dialogProgess != null)
            dialogProgess.dismiss();
    }

    /**
     * "%03f" keeps the default six decimals, so 1500 ms gives "1.500000", with the decimal mark of
     * the default locale.
     */
    private String getTimeInfoMs(long begin) {
        long now = getCurrentTime();
        float duration = ((float) (now - begin)) / 1000;
        String strtime = String.format("%03f", duration);
        return strtime;
    }

    private final Runnable doUpdateTV = new Runnable() {
        public void run() {
            if (!isReaderConnected) {
                Log.d("Unimag", "DISCONNECTED");
            } else {
                Log.d("Unimag", "CONNECTED");
            }
        }
    };

    /**
     * Checks the connection flag when it runs, so a disconnect that comes first suppresses the
     * toast.
     */
    private final Runnable doUpdateToast = new Runnable() {
        public void run() {
            try {
                Context context = getActivity();
                if (isReaderConnected) {
                    CharSequence text = "<<CONNECTED>>";
                    int duration = Toast.LENGTH_SHORT;
                    Toast toast = Toast.makeText(context, text, duration);
                    toast.show();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    @Override
    public void onReceiveMsgDisconnected() {
        percent = 0;
        strProgressInfo = null;
        isReaderConnected = false;
        isWaitingForCommandResult = false;
        autoconfig_running = false;
        handler.post(doHideTopDlg);
        handler.post(doHideSwipeTopDlg);
        handler.post(doUpdateTV);
        if (dialogProgess != null)
            dialogProgess.dismiss();
    }

    /**
     * Posted with a one-second delay, so the connect call waits without blocking the handler's
     * thread.
     */
    private final Runnable doConnectUsingProfile = new Runnable() {
        public void run() {
            // closedevice nulls the reader, so a connect still queued after that does nothing.
            if (myUniMagReader != null) {
                myUniMagReader.connectWithProfile(profile);
            }
        }
    };

    @Override
    public void onReceiveMsgFailureInfo(int index, String message) {

        isWaitingForCommandResult = false;
        // Relies on profileDatabase having been opened by a logged-in page load.
        if (true == profileDatabase.updateProfileFromDB()) {
            profile = profileDatabase.getProfile();
            handler.postDelayed(doConnectUsingProfile, 1000);
        } else {
            statusText = "Failure index: " + index + ", message: " + message;
            msrData = null;
            handler.post(doUpdateStatus);
        }

        {
            String fileNameWithPath = null;
            {
                fileNameWithPath = getConfigurationFileFromRaw();
                if (false == isFileExist(fileNameWithPath)) {
                    fileNameWithPath = null;
                }
            }

            // Auto config here starts only once isWaitingForPowerUp is cleared, by the timer or by a
            // stored profile, and while no search is running. Before that, the timer owns the first
            // search.
            if (!isWaitingForPowerUp && !autoconfig_running) {
                // The flags change only when the SDK accepts the start; a refusal leaves them as
                // they were, so a later failure tries again.
                boolean startAcRet = myUniMagReader.startAutoConfig(fileNameWithPath, true);
                if (startAcRet) {
                    handler.post(doUpdateAutoConfigProgressMy);
                    strProgressInfo = null;
                    handler.post(doUpdateAutoConfigProgressInfo);
                    percent = 0;
                    beginTime = getCurrentTime();
                    autoconfig_running = true;
                }
            }
        }
    }

    @Override
    public void onReceiveMsgProcessingCardData() {
        statusText = "Card data is being processed. Please wait.";
        msrData = null;
        handler.post(doUpdateStatus);
    }

    @Override
    public void onReceiveMsgSDCardDFailed(String message) {
        popupDialogMsg = message;
        if (dialogProgess != null)
            dialogProgess.dismiss();
        handler.post(doHideTopDlg);
        handler.post(doHideSwipeTopDlg);
        handler.post(doShowTimeoutMsg);
    }

    /**
     * strTitle becomes the dialog's message; the title is always "UniMag". Exceptions, for example
     * when no activity is attached, are only printed.
     */
    private void showDialog(String strTitle) {
        try {
            AlertDialog.Builder aBuilderAbout = new AlertDialog.Builder(getActivity());
            aBuilderAbout.setTitle("UniMag");
            aBuilderAbout.setMessage(strTitle);
            aBuilderAbout.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            Dialog dlgAbout = aBuilderAbout.create();
            dlgAbout.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private final Runnable doShowTimeoutMsg = new Runnable() {
        public void run() {
            showDialog(popupDialogMsg);
        }
    };

    @Override
    public void onReceiveMsgTimeout(String strTimeoutMsg) {
        if (!strTimeoutMsg.contains("Please swipe card again")) {
            Toast.makeText(getActivity(), strTimeoutMsg, Toast.LENGTH_LONG).show();
            if (dlgYESNOTopShow != null)
                dlgYESNOTopShow.dismiss();
            showYesNoDialog(strTimeoutMsg);
        } else {
            if (dlgYESNOTopShow != null)
                dlgYESNOTopShow.dismiss();
        }

        isWaitingForCommandResult = false;
        if (dialogProgess != null)
            dialogProgess.dismiss();

        handler.post(doHideTopDlg);
        handler.post(doHideSwipeTopDlg);
        statusText = strTimeoutMsg + "(" + getTimeInfo(beginTime) + ")";
        msrData = null;
        handler.post(doUpdateStatus);
    }

    @Override
    public void onReceiveMsgToCalibrateReader() {
        statusText = "Reader needs to be calibrated. Please wait.";
        msrData = null;
        handler.post(doUpdateStatus);
    }

    @Override
    public void onReceiveMsgToSwipeCard() {
        Log.d("Unimg", "Blank TextArea");
        popupDialogMsg = "Please swipe card (" + getTimeInfoMs(beginTime) + "s)";
        if (dialogProgess != null)
            dialogProgess.dismiss();

        handler.post(doHideTopDlg);
        handler.post(doHideSwipeTopDlg);
        handler.post(doShowSwipeTopDlg);
    }

    /**
     * Nulling the field after hide and dismiss lets the next call start from nothing.
     */
    private void hideSwipeTopDialog() {
        try {
            if (dlgSwipeTopShow != null) {
                dlgSwipeTopShow.hide();
                dlgSwipeTopShow.dismiss();
                dlgSwipeTopShow = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Dialog used for the "Powering up" message. Back, Home and Search are kept from the base key
     * handling in all three key callbacks.
     */
    private class UniMagTopDialog extends Dialog {
        public UniMagTopDialog(Context context) {
            super(context);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // Back, Home and Search bypass Dialog's own key handling, so Back never reaches its
            // cancel path here.
            if (KeyEvent.KEYCODE_BACK == keyCode || KeyEvent.KEYCODE_HOME == keyCode || KeyEvent.KEYCODE_SEARCH == keyCode)
                return false;
            else
                return super.onKeyDown(keyCode, event);
        }

        @Override
        public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
            if (KeyEvent.KEYCODE_BACK == keyCode || KeyEvent.KEYCODE_HOME == keyCode || KeyEvent.KEYCODE_SEARCH == keyCode)
                return false;
            else
                return super.onKeyMultiple(keyCode, repeatCount, event);
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            if (KeyEvent.KEYCODE_BACK == keyCode || KeyEvent.KEYCODE_HOME == keyCode || KeyEvent.KEYCODE_SEARCH == keyCode)
                return false;
            else
                return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Same key handling as UniMagTopDialog; used for the device warning that onReceiveMsgTimeout
     * shows.
     */
    private class UniMagTopDialogYESNO extends Dialog {
        public UniMagTopDialogYESNO(Context context) {
            super(context);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            if (KeyEvent.KEYCODE_BACK == keyCode || KeyEvent.KEYCODE_HOME == keyCode || KeyEvent.KEYCODE_SEARCH == keyCode)
                return false;
            else
                return super.onKeyDown(keyCode, event);
        }

        @Override
        public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
            if (KeyEvent.KEYCODE_BACK == keyCode || KeyEvent.KEYCODE_HOME == keyCode || KeyEvent.KEYCODE_SEARCH == keyCode)
                return false;
            else
                return super.onKeyMultiple(keyCode, repeatCount, event);
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            if (KeyEvent.KEYCODE_BACK == keyCode || KeyEvent.KEYCODE_HOME == keyCode || KeyEvent.KEYCODE_SEARCH == keyCode)
                return false;
            else
                return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Shows popupDialogMsg. hideTopDialog first dismisses and nulls any current dialog, so a new
     * one is built on each call.
     */
    private void showTopDialog(String strTitle) {
        hideTopDialog();

        if (dlgTopShow == null) {
            dlgTopShow = new UniMagTopDialog(getActivity());
        }

        try {
            dlgTopShow.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
            dlgTopShow.setTitle("UniMag");
            dlgTopShow.setContentView(R.layout.dlgtopview);
            TextView myTV = (TextView) dlgTopShow.findViewById(R.id.TView_Info);
            myTV.setText(popupDialogMsg);
            // Consumes every key except Back, which goes on to the dialog's own onKeyDown.
            dlgTopShow.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                    if (KeyEvent.KEYCODE_BACK == keyCode)
                        return false;
                    else
                        return true;
                }
            });
            dlgTopShow.show();
        } catch (Exception ex) {
            ex.printStackTrace();
            // Nulling the field after an error means the next call builds a new dialog.
            dlgTopShow = null;
        }
    }

    private final Runnable doShowTopDlg = new Runnable() {
        public void run() {
            showTopDialog(popupDialogMsg);
        }
    };

    private void showYesNoDialog(String Timeout) {
        try {
            // The instance is kept after dismiss and reused, with its content view and listeners
            // set again on each call.
            if (dlgYESNOTopShow == null) {
                dlgYESNOTopShow = new UniMagTopDialogYESNO(getActivity());
            }

            dlgYESNOTopShow.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
            dlgYESNOTopShow.setTitle("Warning!");
            dlgYESNOTopShow.setCancelable(true);
            dlgYESNOTopShow.setContentView(R.layout.dlgtopview2bnt);
            TextView myTV = (TextView) dlgYESNOTopShow.findViewById(R.id.TView_Info);
            myTV.setTextColor(0xFF0FF000);

            Button myBtnYES = (Button) dlgYESNOTopShow.findViewById(R.id.btnYes);
            Button myBtnNO = (Button) dlgYESNOTopShow.findViewById(R.id.btnNo);
            // Only Yes stays visible; it closes the warning and, when the host is MainActivity,
            // calls handleNoDeviceSelected.
            myBtnNO.setVisibility(View.GONE);

            myTV.setText("Can't detect UniMag IdTech reader, please check selected device.");

            myBtnYES.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dlgYESNOTopShow.dismiss();
                    if (MainActivity.class.isInstance(getActivity())) {
                        ((MainActivity) getActivity()).handleNoDeviceSelected();
                    }
                }
            });

            myBtnNO.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dlgYESNOTopShow.dismiss();
                }
            });

            dlgYESNOTopShow.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                    if (KeyEvent.KEYCODE_BACK == keyCode)
                        return false;
                    else
                        return true;
                }
            });
            dlgYESNOTopShow.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private final Runnable doShowSwipeTopDlg = new Runnable() {
        public void run() {
        }
    };

    private final Runnable doHideTopDlg = new Runnable() {
        public void run() {
            hideTopDialog();
        }
    };
    private final Runnable doHideSwipeTopDlg = new Runnable() {
        public void run() {
            hideSwipeTopDialog();
        }
    };

    @Override
    public void onReceiveMsgToConnect() {
        if (dialogProgess != null)
            dialogProgess.dismiss();

        beginTime = System.currentTimeMillis();
        handler.post(doHideTopDlg);
        handler.post(doHideSwipeTopDlg);

        popupDialogMsg = "Powering up " + "uniMag" + "...";
        handler.post(doShowTopDlg);
    }

    private void hideTopDialog() {
        if (dlgTopShow != null) {
            try {
                dlgTopShow.hide();
                dlgTopShow.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            dlgTopShow = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (myUniMagReader != null && tTimer1 != null) {
            closedevice();
        } else {
            if (tTimer1 != null)
                tTimer1.cancel();
        }
    }

    @Override
    public void onPause() {
        if (myUniMagReader != null)
            myUniMagReader.stopSwipeCard();
        hideTopDialog();
        hideSwipeTopDialog();
        super.onPause();
    }

    @Override
    public void onResume() {
        // The swipe stopped in onPause may have left this flag true; clearing it lets the timer
        // arm a new swipe.
        isWaitingForCommandResult = false;

        super.onResume();
    }

    /**
     * Needs profileDatabase, the reader and the timer all non-null; callers check only the last
     * two. The swipe is stopped before the listener is unregistered and the reader released.
     */
    private void closedevice() {
        Constants.debug("Close Device");
        profileDatabase.closeDB();
        myUniMagReader.stopSwipeCard();
        myUniMagReader.unregisterListen();
        myUniMagReader.release();
        myUniMagReader = null;
        tTimer1.cancel();
    }

    /**
     * Static and read by the timer thread as well as the UI thread.
     */
    public static uniMagReader myUniMagReader = null;

    @Override
    int getLayoutId() {
        return R.layout.magtek;
    }

    @Override
    int getWebViewId() {
        return R.id.webview;
    }

    /**
     * onPreExecute shows a dialog on the UI thread, doInBackground builds the reader off it, and
     * onPostExecute closes the dialog and starts the timer.
     */
    class Load extends AsyncTask<Void, Void, Void> {
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = ProgressDialog.show(getActivity(), "", "Just a moment...", true);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            initializeReader(uniMagReader.ReaderType.SHUTTLE);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            dialog.cancel();
            // Each run of this task stores a new Timer in the static field.
            tTimer1 = new Timer();
            TimerTask tTimerTask = new TimerTask() {
                public void run() {
                    // Read once, as logout or destroy may null the static reader meanwhile.
                    uniMagReader reader = myUniMagReader;
                    if (reader != null) {
                        // A swipe is armed only while the reader is connected and no command is
                        // pending. It stays armed until card data, a timeout or a failure arrives.
                        if (isReaderConnected && !isWaitingForCommandResult) {
                            beginTime = getCurrentTime();
                            if (reader.startSwipeCard()) {
                                isWaitingForCommandResult = true;
                                Log.d("Demo Info >>>>>", "to startSwipeCard");
                            } else {
                                Log.d("Demo Info >>>>>", "cannot startSwipeCard");
                            }
                        }
                    }
                    // Start AutoConfig once while still waiting for the reader to power up.
                    if (false == autoconfig_running && isWaitingForPowerUp && reader != null) {
                        String fileNameWithPath = null;
                        {
                            fileNameWithPath = getConfigurationFileFromRaw();
                            if (false == isFileExist(fileNameWithPath)) {
                                fileNameWithPath = null;
                            }
                        }
                        boolean startAcRet = reader.startAutoConfig(fileNameWithPath, true);
                        if (startAcRet) {
                            strProgressInfo = null;
                            handler.post(doUpdateAutoConfigProgressInfo);
                            handler.post(doUpdateAutoConfigProgressMy);
                            percent = 0;
                            beginTime = getCurrentTime();
                            autoconfig_running = true;
                            isWaitingForPowerUp = false;
                        }
                    }
                }
            };
            // The first tick runs at once, then one runs each second on the Timer's own thread,
            // not on the Handler.
            tTimer1.scheduleAtFixedRate(tTimerTask, 0, 1000);
        }
    }

}
