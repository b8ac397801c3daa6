package com.miletec.rxcamera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;

import com.miletec.rxcamera.action.RxCameraActionBuilder;
import com.miletec.rxcamera.config.RxCameraConfig;
import com.miletec.rxcamera.request.RxCameraRequestBuilder;

import java.io.IOException;
import java.util.List;

import rx.Observable;
import rx.Subscriber;

/**
 * A camera (android.hardware.Camera) driven through Observables. Each Observable does its work on
 * the thread that subscribes to it, except startPreview, which starts the preview when called.
 */
public class RxCamera {

    private final RxCameraConfig config;
    private Camera camera;
    private Point finalPreviewSize;
    private boolean isOpenCamera;
    private boolean isBindSurface;

    private RxCamera(RxCameraConfig config) {
        this.config = config;
    }

    /**
     * On subscribe, opens the first camera with the configured facing, applies the supported
     * values nearest to the preferred ones, and emits the camera. A failure is reported through
     * onError.
     */
    public static Observable<RxCamera> open(Context context, final RxCameraConfig config) {
        return Observable.create(new Observable.OnSubscribe<RxCamera>() {
            @Override
            public void call(Subscriber<? super RxCamera> subscriber) {
                RxCamera rxCamera = new RxCamera(config);
                rxCamera.openCamera();
                subscriber.onNext(rxCamera);
                subscriber.onCompleted();
            }
        });
    }

    private void openCamera() {
        int cameraId = findCameraId(config.cameraFacing);
        if (cameraId < 0) {
            throw new IllegalStateException("No camera with facing " + config.cameraFacing);
        }
        camera = Camera.open(cameraId);
        isOpenCamera = true;

        try {
            Camera.Parameters parameters = camera.getParameters();
            if (config.preferPreviewSize != null) {
                Camera.Size size = findPreviewSize(parameters.getSupportedPreviewSizes(), config.preferPreviewSize);
                parameters.setPreviewSize(size.width, size.height);
            }
            if (config.maxPreferPreviewFrameRate > 0) {
                int[] range = findFpsRange(parameters.getSupportedPreviewFpsRange(),
                        config.minPreferPreviewFrameRate * 1000, config.maxPreferPreviewFrameRate * 1000);
                parameters.setPreviewFpsRange(range[0], range[1]);
            }
            if (config.isAutoFocus) {
                List<String> focusModes = parameters.getSupportedFocusModes();
                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
            }
            camera.setParameters(parameters);

            // Read back, as the camera reports what it actually uses.
            Camera.Size previewSize = camera.getParameters().getPreviewSize();
            finalPreviewSize = new Point(previewSize.width, previewSize.height);
        } catch (RuntimeException e) {
            // Nobody gets this camera, so it is released here.
            closeCamera();
            throw e;
        }
    }

    private static int findCameraId(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Cameras report sizes in the sensor's landscape orientation, so the preferred size is
     * compared with its longer side as the width. The nearest size wins.
     */
    private static Camera.Size findPreviewSize(List<Camera.Size> sizes, Point prefer) {
        int width = Math.max(prefer.x, prefer.y);
        int height = Math.min(prefer.x, prefer.y);
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            int diff = Math.abs(size.width - width) + Math.abs(size.height - height);
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    /**
     * Ranges are in frames per second times 1000, as the camera reports them.
     */
    private static int[] findFpsRange(List<int[]> ranges, int min, int max) {
        int[] best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (int[] range : ranges) {
            int diff = Math.abs(range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX] - min)
                    + Math.abs(range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] - max);
            if (diff < bestDiff) {
                best = range;
                bestDiff = diff;
            }
        }
        return best;
    }

    public Camera getNativeCamera() {
        return camera;
    }

    /**
     * The preview size the camera uses, in its landscape orientation.
     */
    public Point getFinalPreviewSize() {
        return finalPreviewSize;
    }

    /**
     * On subscribe, shows the preview on the view's surface and emits the camera. When the view
     * has no surface yet, it waits for it if the config handles surface events, and fails
     * otherwise.
     */
    public Observable<RxCamera> bindTexture(final TextureView textureView) {
        return Observable.create(new Observable.OnSubscribe<RxCamera>() {
            @Override
            public void call(final Subscriber<? super RxCamera> subscriber) {
                SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
                if (surfaceTexture != null) {
                    bindSurfaceTexture(surfaceTexture, subscriber);
                } else if (config.isHandleSurfaceEvent) {
                    final TextureView.SurfaceTextureListener viewListener = textureView.getSurfaceTextureListener();
                    // Stands in for the view's own listener until the surface comes, passing the
                    // events on to it.
                    textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                        @Override
                        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                            textureView.setSurfaceTextureListener(viewListener);
                            bindSurfaceTexture(surface, subscriber);
                            if (viewListener != null) {
                                viewListener.onSurfaceTextureAvailable(surface, width, height);
                            }
                        }

                        @Override
                        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                            if (viewListener != null) {
                                viewListener.onSurfaceTextureSizeChanged(surface, width, height);
                            }
                        }

                        @Override
                        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                            return viewListener == null || viewListener.onSurfaceTextureDestroyed(surface);
                        }

                        @Override
                        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                            if (viewListener != null) {
                                viewListener.onSurfaceTextureUpdated(surface);
                            }
                        }
                    });
                } else {
                    subscriber.onError(new IllegalStateException("The view has no surface yet"));
                }
            }
        });
    }

    private void bindSurfaceTexture(SurfaceTexture surfaceTexture, Subscriber<? super RxCamera> subscriber) {
        try {
            camera.setPreviewTexture(surfaceTexture);
        } catch (IOException e) {
            subscriber.onError(e);
            return;
        }
        isBindSurface = true;
        subscriber.onNext(this);
        subscriber.onCompleted();
    }

    public boolean isBindSurface() {
        return isBindSurface;
    }

    /**
     * Starts the preview now, and emits the camera to whoever subscribes. A failure to start is
     * reported through onError.
     */
    public Observable<RxCamera> startPreview() {
        try {
            camera.startPreview();
        } catch (RuntimeException e) {
            return Observable.error(e);
        }
        return Observable.just(this);
    }

    public RxCameraRequestBuilder request() {
        return new RxCameraRequestBuilder(this);
    }

    public RxCameraActionBuilder action() {
        return new RxCameraActionBuilder(this);
    }

    public boolean isOpenCamera() {
        return isOpenCamera;
    }

    /**
     * Stops the preview and releases the camera; this object can't be used afterwards.
     */
    public void closeCamera() {
        if (isOpenCamera) {
            camera.stopPreview();
            camera.release();
            isOpenCamera = false;
            isBindSurface = false;
        }
    }
}
