package com.miletec.rxcamera.config;

import android.graphics.Point;

/**
 * The choices made with RxCameraConfigChooser. A preferred value is matched against what the
 * camera supports when it is opened.
 */
public class RxCameraConfig {
    /**
     * A Camera.CameraInfo facing; the first camera with this facing is opened.
     */
    public final int cameraFacing;
    public final boolean isAutoFocus;
    /**
     * Null when no preview size is preferred.
     */
    public final Point preferPreviewSize;
    /**
     * In frames per second; both are 0 when no frame rate is preferred.
     */
    public final int minPreferPreviewFrameRate;
    public final int maxPreferPreviewFrameRate;
    /**
     * When the bound view has no surface yet, binding waits for it instead of failing.
     */
    public final boolean isHandleSurfaceEvent;

    RxCameraConfig(int cameraFacing, boolean isAutoFocus, Point preferPreviewSize,
                   int minPreferPreviewFrameRate, int maxPreferPreviewFrameRate, boolean isHandleSurfaceEvent) {
        this.cameraFacing = cameraFacing;
        this.isAutoFocus = isAutoFocus;
        this.preferPreviewSize = preferPreviewSize;
        this.minPreferPreviewFrameRate = minPreferPreviewFrameRate;
        this.maxPreferPreviewFrameRate = maxPreferPreviewFrameRate;
        this.isHandleSurfaceEvent = isHandleSurfaceEvent;
    }

    @Override
    public String toString() {
        return "RxCameraConfig{cameraFacing=" + cameraFacing
                + ", isAutoFocus=" + isAutoFocus
                + ", preferPreviewSize=" + preferPreviewSize
                + ", preferPreviewFrameRate=" + minPreferPreviewFrameRate + "-" + maxPreferPreviewFrameRate
                + ", isHandleSurfaceEvent=" + isHandleSurfaceEvent + "}";
    }
}
