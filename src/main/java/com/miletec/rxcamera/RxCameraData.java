package com.miletec.rxcamera;

/**
 * Data handed out by a camera request.
 */
public class RxCameraData {
    /**
     * The picture, JPEG encoded.
     */
    public byte[] cameraData;
}
