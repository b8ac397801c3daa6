/*
 * Stand-in for the Reprint fingerprint library's listener: the outcome of Reprint.authenticate.
 */
package com.github.ajalt.reprint.core;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface AuthenticationListener {

    void onSuccess(int moduleTag);

    /** fatal is true when the scan has ended; otherwise the sensor keeps scanning. */
    void onFailure(@NonNull AuthenticationFailureReason failureReason, boolean fatal,
                   @Nullable CharSequence errorMessage, int moduleTag, int errorCode);
}
