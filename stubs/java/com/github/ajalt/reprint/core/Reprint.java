/*
 * Stand-in for the Reprint fingerprint library's entry point, over the platform's
 * FingerprintManager (under Robolectric, ShadowFingerprintManager plays the sensor). One scan runs
 * at a time; its outcome reaches the AuthenticationListener on the main thread.
 */
package com.github.ajalt.reprint.core;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

public class Reprint {

    /** Tag of the one module there is: the platform fingerprint sensor. */
    private static final int MODULE_TAG = 1;

    private static Context context;
    private static CancellationSignal cancellationSignal;

    public static void initialize(Context context) {
        Reprint.context = context.getApplicationContext();
    }

    public static boolean isHardwarePresent() {
        FingerprintManager manager = getFingerprintManager();
        return manager != null && manager.isHardwareDetected();
    }

    /**
     * Starts a scan, cancelling any running one. A sensor that is missing or has no fingerprint
     * enrolled fails at once, with no message: only the platform's errors carry one.
     */
    public static void authenticate(final AuthenticationListener listener) {
        cancelAuthentication();

        FingerprintManager manager = getFingerprintManager();
        if (manager == null || !manager.isHardwareDetected()) {
            listener.onFailure(AuthenticationFailureReason.NO_HARDWARE, true, null, MODULE_TAG,
                    FingerprintManager.FINGERPRINT_ERROR_HW_NOT_PRESENT);
            return;
        }
        if (!manager.hasEnrolledFingerprints()) {
            listener.onFailure(AuthenticationFailureReason.NO_FINGERPRINTS_REGISTERED, true, null, MODULE_TAG,
                    FingerprintManager.FINGERPRINT_ERROR_NO_FINGERPRINTS);
            return;
        }

        final CancellationSignal signal = new CancellationSignal();
        cancellationSignal = signal;
        manager.authenticate(null, signal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                // A cancelled scan reports nothing.
                if (signal.isCanceled())
                    return;
                scanEnded(signal);
                listener.onSuccess(MODULE_TAG);
            }

            @Override
            public void onAuthenticationFailed() {
                if (signal.isCanceled())
                    return;
                listener.onFailure(AuthenticationFailureReason.AUTHENTICATION_FAILED, false,
                        "Fingerprint not recognized. Try again.", MODULE_TAG, 0);
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                if (signal.isCanceled())
                    return;
                scanEnded(signal);
                listener.onFailure(reasonForError(errorCode), true, errString, MODULE_TAG, errorCode);
            }
        }, null);
    }

    public static void cancelAuthentication() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    private static FingerprintManager getFingerprintManager() {
        return context.getSystemService(FingerprintManager.class);
    }

    private static void scanEnded(CancellationSignal signal) {
        if (cancellationSignal == signal)
            cancellationSignal = null;
    }

    private static AuthenticationFailureReason reasonForError(int errorCode) {
        switch (errorCode) {
            case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT:
            case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT:
                return AuthenticationFailureReason.LOCKED_OUT;
            case FingerprintManager.FINGERPRINT_ERROR_NO_FINGERPRINTS:
                return AuthenticationFailureReason.NO_FINGERPRINTS_REGISTERED;
            case FingerprintManager.FINGERPRINT_ERROR_HW_NOT_PRESENT:
                return AuthenticationFailureReason.NO_HARDWARE;
            case FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE:
                return AuthenticationFailureReason.HARDWARE_UNAVAILABLE;
            case FingerprintManager.FINGERPRINT_ERROR_UNABLE_TO_PROCESS:
            case FingerprintManager.FINGERPRINT_ERROR_NO_SPACE:
                return AuthenticationFailureReason.SENSOR_FAILED;
            // Here a timeout ends the scan at once and is reported as a fatal TIMEOUT. The Reprint
            // library's authenticate(listener) works differently: it restarts the scan after a
            // timeout, up to five times, before it reports one.
            case FingerprintManager.FINGERPRINT_ERROR_TIMEOUT:
                return AuthenticationFailureReason.TIMEOUT;
            default:
                return AuthenticationFailureReason.UNKNOWN;
        }
    }
}
