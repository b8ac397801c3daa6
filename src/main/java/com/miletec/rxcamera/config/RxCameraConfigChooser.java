/*
 * A fluent builder for RxCameraConfig: each setter stores its value in a field and returns the
 * same chooser, so calls chain, and get() copies the current field values into a new config.
 * Fields not set keep their defaults: back camera, no autofocus, a null preview size, frame rates
 * of 0 and no surface-event handling.
 */
package com.miletec.rxcamera.config;

import android.graphics.Point;
import android.hardware.Camera;

/**
 * Builds an RxCameraConfig. Without any choice, it names the back camera and prefers nothing.
 */
public class RxCameraConfigChooser {
    /**
     * The only facing setter is useBackCamera, which writes this same default back.
     */
    private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private boolean isAutoFocus;
    private Point preferPreviewSize;
    /**
     * Both rates stay 0 unless setPreferPreviewFrameRate is called, which RxCameraConfig reads as
     * no preferred rate.
     */
    private int minPreferPreviewFrameRate;
    private int maxPreferPreviewFrameRate;
    private boolean isHandleSurfaceEvent;

    /**
     * Private, so obtain() is the only way to get a chooser.
     */
    private RxCameraConfigChooser() {
    }

    public static RxCameraConfigChooser obtain() {
        return new RxCameraConfigChooser();
    }

    public RxCameraConfigChooser useBackCamera() {
        cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
        return this;
    }

    public RxCameraConfigChooser setAutoFocus(boolean isAutoFocus) {
        this.isAutoFocus = isAutoFocus;
        return this;
    }

    /**
     * In frames per second.
     */
    public RxCameraConfigChooser setPreferPreviewFrameRate(int minFrameRate, int maxFrameRate) {
        // Stored as given; nothing here checks that min is not above max.
        minPreferPreviewFrameRate = minFrameRate;
        maxPreferPreviewFrameRate = maxFrameRate;
        return this;
    }

    public RxCameraConfigChooser setPreferPreviewSize(Point size) {
        // Passing null clears an earlier preference.
        preferPreviewSize = size;
        return this;
    }

    public RxCameraConfigChooser setHandleSurfaceEvent(boolean isHandleSurfaceEvent) {
        this.isHandleSurfaceEvent = isHandleSurfaceEvent;
        return this;
    }

    /**
     * Each call builds a new config from the fields as they are now, so later setter calls do not
     * change configs already returned.
     */
    public RxCameraConfig get() {
        return new RxCameraConfig(cameraFacing, isAutoFocus, preferPreviewSize,
                minPreferPreviewFrameRate, maxPreferPreviewFrameRate, isHandleSurfaceEvent);
    }
}
