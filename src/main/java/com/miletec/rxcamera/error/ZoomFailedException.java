package com.miletec.rxcamera.error;

/**
 * Reported through onError when a zoom action cannot be applied.
 */
public class ZoomFailedException extends RuntimeException {

    public enum Reason {
        ZOOM_NOT_SUPPORT,
        ZOOM_RANGE_ERROR
    }

    private final Reason reason;

    public ZoomFailedException(Reason reason) {
        super("Zoom failed: " + reason);
        this.reason = reason;
    }

    public Reason getReason() {
        return reason;
    }
}
