/*
 * Stand-in for the Reprint fingerprint library's failure reasons, as Reprint maps the platform
 * FingerprintManager's outcomes onto them.
 */
package com.github.ajalt.reprint.core;

public enum AuthenticationFailureReason {
    /** The device has no fingerprint sensor. */
    NO_HARDWARE,
    /** The sensor is there but cannot be used now. */
    HARDWARE_UNAVAILABLE,
    /** No fingerprint is enrolled on the device. */
    NO_FINGERPRINTS_REGISTERED,
    /** The sensor could not read the finger. */
    SENSOR_FAILED,
    /** Too many failed attempts: the sensor is locked for now or for good. */
    LOCKED_OUT,
    /** The scan ran out of time. */
    TIMEOUT,
    /** A finger was read but not recognized; the scan goes on. */
    AUTHENTICATION_FAILED,
    /** Any other error, e.g. the system cancelled the scan. */
    UNKNOWN
}
