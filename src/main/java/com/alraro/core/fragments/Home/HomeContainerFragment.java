/*
 * Hosts one device-specific home page as a child fragment and runs fingerprint login on top of it.
 * The child's class follows the device chosen in app settings: IdTech and Magtek map to their
 * reader pages and every other value maps to the web login page, and the child is replaced only
 * when that class changes. A floating button with a shimmer effect starts or cancels a Reprint
 * authentication. Authentication also starts on resume and on tab selection, and is cancelled on
 * pause and on tab deselection. A successful scan asks the child to log in with the stored
 * account, and some failures raise dialogs.
 */
package com.alraro.core.fragments.Home;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.github.ajalt.reprint.core.AuthenticationFailureReason;
import com.github.ajalt.reprint.core.AuthenticationListener;
import com.github.ajalt.reprint.core.Reprint;
import com.alraro.core.MainTabViewEventListener;
import com.alraro.core.R;
import com.alraro.core.TransaxApp;
import com.alraro.core.model.BrandImpl;
import com.alraro.core.model.DeviceName;
import com.alraro.service.AppSettingService;

public class HomeContainerFragment  extends Fragment implements MainTabViewEventListener {
    /**
     * Child page now in the container; null until the first resetCurrentFragment, so every
     * fingerprint step checks it before use.
     */
    private HomeFragmentBase currentHomeFragment;
    /**
     * Kept on the fragment instance, so initView runs only on the first onActivityCreated even if
     * the view is created again later.
     */
    private boolean mIsViewInited;

    private FloatingActionButton fingerprintScannerButton;
    private ShimmerFrameLayout shimmerContainer;
    /**
     * Mirrors whether a Reprint authentication is pending; changed only through
     * updateFingerScanButtonState so the shimmer stays in step with it.
     */
    private boolean runningFingerScanListener;
    /**
     * Set on each button tap and cleared by the first error message or fatal alert, so scans
     * started from resume or tab selection never pop a fatal-error dialog, and one tap shows at
     * most one.
     */
    private boolean canAlertFingerprintingFatalError;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent, so the container's layout params are not applied to the root
        // view.
        View homeContainerFragmentView = inflater.inflate(R.layout.home_container_fragment, null);
        fingerprintScannerButton = (FloatingActionButton) homeContainerFragmentView.findViewById(R.id.fingerprint_scanner_button);
        fingerprintScannerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                canAlertFingerprintingFatalError = true;
                // The button toggles: a tap while a scan is pending cancels it, otherwise a new
                // scan starts if the current page allows it.
                if (runningFingerScanListener) {
                    cancelFingerScanListener();
                }
                else {
                    startFingerScanListener();
                }
            }
        });
        shimmerContainer = (ShimmerFrameLayout) homeContainerFragmentView.findViewById(R.id.shimmer_view_container);

        // Must run after fingerprintScannerButton is found, because it tints that button.
        initializeViewContent();
        return  homeContainerFragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only the first call builds the child page; after that the device setting is rechecked
        // only when resetCurrentFragment is called from outside.
        if (!mIsViewInited) {
            mIsViewInited = true;
            initView();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // A pending scan is cancelled whenever the fragment leaves the foreground; onResume
        // decides afresh whether to restart it.
        cancelFingerScanListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-evaluates hardware and the child's current page, then either shows and starts the
        // scanner or hides and cancels it.
        resetFingerprintState();
    }

    private void initView() {
        resetCurrentFragment();
    }

    /**
     * Maps the device saved in settings to a new child instance; must stay in step with
     * getHomeFragmentClassOnDeviceSetting, which resetCurrentFragment compares against.
     */
    private HomeFragmentBase createHomeTab() {
        DeviceName selectedDeviceName = AppSettingService.getInstance(getActivity().getApplicationContext()).getSelectedDeviceName();
        HomeFragmentBase homeFragment;
        //Find Selected device
        switch (selectedDeviceName) {
            case IdTech:{
                homeFragment = new IdTechReader();
                break;
            }
            case Magtek:{
                homeFragment = new MagTekReader();
                break;
            }
            default:{
                // Default is Web builtin device
                homeFragment = new LoginFragment();
                break;
            }
        }
        return  homeFragment;
    }

    /**
     * Same mapping as createHomeTab, but yields the class, so the current child can be compared
     * without building a new one.
     */
    private Class getHomeFragmentClassOnDeviceSetting()
    {
        DeviceName selectedDeviceName = AppSettingService.getInstance(getActivity().getApplicationContext()).getSelectedDeviceName();
        Class homeFragmentClass;
        //Find Selected device
        switch (selectedDeviceName) {
            case IdTech:{
                homeFragmentClass = IdTechReader.class;
                break;
            }
            case Magtek:{
                homeFragmentClass = MagTekReader.class;
                break;
            }
            default:{
                // Default is Web builtin device
                homeFragmentClass = LoginFragment.class;
                break;
            }
        }
        return  homeFragmentClass;
    }

    public void resetCurrentFragment() {

        // Example: the child is a LoginFragment and settings now say Magtek; the classes differ,
        // so a MagTekReader replaces it with no back stack entry. If settings still map to
        // LoginFragment, nothing is replaced and the page keeps its state.
        if (currentHomeFragment == null || currentHomeFragment.getClass() != getHomeFragmentClassOnDeviceSetting()) {
            currentHomeFragment = createHomeTab();
            replaceFragment(currentHomeFragment, false);
        }
    }

    /**
     * Replace fragment container by new fragment, optionally adding it to the back stack
     * @param fragment
     */
    public void replaceFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction;
        transaction = getChildFragmentManager().beginTransaction();
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.replace(R.id.container_framelayout, fragment);
        transaction.commit();
        // Forces the commit to run now, so the new child is attached by the time this method
        // returns rather than on a later loop pass.
        getChildFragmentManager().executePendingTransactions();
    }

    /**
     * Remove top fragment in back stack
     * @return true if popBackStack or false if not
     */
    public boolean popFragment() {
        boolean isPop = false;

        // Returns false with nothing popped when the child back stack is empty, leaving back
        // handling to the caller; the pop itself runs asynchronously.
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            isPop = true;
            getChildFragmentManager().popBackStack();
        }
        return  isPop;
    }

    public void loadWebViewFromSettingUrl() {
        if (currentHomeFragment != null) {
            currentHomeFragment.loadWebViewFromSettingUrl();
        }
    }

    @Override
    public void onTabSelected() {
        Log.d("Home","onTabSelected");
        // Tries to start a scan each time the tab shows; startFingerScanListener ignores the call
        // if a scan is already pending or the page forbids it.
        startFingerScanListener();
    }

    @Override
    public void onTabUnselected() {
        Log.d("Home","onTabUnselected");
        cancelFingerScanListener();
    }

    private void initializeViewContent() {
        // Any failure reading the brand or its color is only printed, and the button keeps its
        // layout tint.
        try {
            BrandImpl brand = TransaxApp.getmBrand();
            fingerprintScannerButton.setBackgroundTintList(ColorStateList.valueOf(brand.getDashBoardBgColor()));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * FINGER PRINT ---------------------------------------------------------------------------------
     */
    private void updateFingerScanButtonState(boolean isRunningFingerScanListener) {
        runningFingerScanListener =  isRunningFingerScanListener;
        if (shimmerContainer != null) {
            if (isRunningFingerScanListener) {
                shimmerContainer.startShimmerAnimation();
            }
            else {
                shimmerContainer.stopShimmerAnimation();
            }
        }
    }


    private void cancelFingerScanListener() {
        Log.d("Fingerprint","cancelFingerScanListener");
        // Cancels through Reprint even when no scan is pending, then clears the running state and
        // stops the shimmer.
        Reprint.cancelAuthentication();
        updateFingerScanButtonState(false);
    }

    private void startFingerScanListener() {
        // Starts only when no scan is pending, a child page exists, and that page's
        // canUseFingerprintOnCurrentPage allows it.
        if (!runningFingerScanListener && currentHomeFragment != null && currentHomeFragment.canUseFingerprintOnCurrentPage()) {

            // The running state is set before authenticate, so a second call made while the
            // request is open is ignored.
            updateFingerScanButtonState(true);

            Reprint.authenticate(new AuthenticationListener() {
                @Override
                public void onSuccess(int moduleTag) {
                    // Success ends the scan first; the child then submits the stored account.
                    successFingerprintAuthentication();
                    Log.d("Fingerprint", "onSuccess :" + moduleTag );
                }

                @Override
                public void onFailure(@NonNull AuthenticationFailureReason failureReason, boolean fatal, @Nullable CharSequence errorMessage, int moduleTag, int errorCode) {
                    errorFingerprintAuthentication(failureReason, fatal, errorMessage, errorCode);
                    Log.d("Fingerprint", "onFailure :" + errorMessage );
                }
               }
            );

        }
    }

    private void successFingerprintAuthentication() {
        updateFingerScanButtonState(false);
        if (currentHomeFragment != null) {
            currentHomeFragment.processUserLoginFromFingerprint();
        }
    }

    private void errorFingerprintAuthentication(AuthenticationFailureReason failureReason, boolean fatal, CharSequence errorMessage, int errorCode) {

        // A message from Reprint is shown for any failure, fatal or not, and it uses up the tap's
        // one alert, so the fatal dialog below is then skipped.
        if (errorMessage != null) {
            alertMessage("Fingerprinting", errorMessage.toString());
            canAlertFingerprintingFatalError = false;
        }

        // Only fatal failures end the scan; after a non-fatal one the scan stays running for
        // another try.
        if (fatal) {
            updateFingerScanButtonState(false);

            if (canAlertFingerprintingFatalError && failureReason != null) {

                canAlertFingerprintingFatalError = false;

                // Only lock-out and missing enrollment get a dialog; other fatal reasons end the
                // scan silently.
                switch (failureReason) {
                    case LOCKED_OUT:
                        alertMessage("Cannot start fingerprinting", "Too many failed fingerprint attempts.");
                        break;
                    case NO_FINGERPRINTS_REGISTERED:
                        alertMessage("No fingerprints registered", "Please register your fingerprint in the settings on your Android device.");
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public void alertMessage(String title, String message) {
        new MaterialDialog.Builder(getActivity())
                .title(title)
                .content(message)
                .positiveText("OK")
                .show();

    }

    public void resetFingerprintState() {
        // Both views exist only after onCreateView, so earlier calls do nothing.
        if (fingerprintScannerButton != null && shimmerContainer != null) {
            // The scanner shows only when hardware is present and the child page allows
            // fingerprint; otherwise the button and shimmer are hidden and any pending scan is
            // cancelled.
            if (Reprint.isHardwarePresent() && currentHomeFragment != null && currentHomeFragment.canUseFingerprintOnCurrentPage()) {
                shimmerContainer.setVisibility(View.VISIBLE);
                fingerprintScannerButton.show();
                startFingerScanListener();
            }
            else {
                shimmerContainer.setVisibility(View.GONE);
                fingerprintScannerButton.hide();
                cancelFingerScanListener();
            }
        }
    }
}
