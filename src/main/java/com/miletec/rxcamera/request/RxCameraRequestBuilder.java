package com.miletec.rxcamera.request;

import android.hardware.Camera;

import com.miletec.rxcamera.RxCamera;
import com.miletec.rxcamera.RxCameraData;

import rx.Observable;
import rx.Subscriber;

/**
 * Builds the requests made of an open, previewing camera.
 */
public class RxCameraRequestBuilder {
    private final RxCamera rxCamera;

    public RxCameraRequestBuilder(RxCamera rxCamera) {
        this.rxCamera = rxCamera;
    }

    /**
     * On subscribe, takes a picture of the given size and format and emits it once the camera
     * hands over the JPEG. The camera stops its preview to take a picture; openPreview starts it
     * again. shutterAction, if not null, runs when the shutter fires.
     */
    public Observable<RxCameraData> takePictureRequest(final boolean openPreview, final Func shutterAction,
                                                       final int width, final int height, final int format) {
        return Observable.create(new Observable.OnSubscribe<RxCameraData>() {
            @Override
            public void call(final Subscriber<? super RxCameraData> subscriber) {
                Camera camera = rxCamera.getNativeCamera();
                Camera.Parameters parameters = camera.getParameters();
                parameters.setPictureSize(width, height);
                parameters.setPictureFormat(format);
                camera.setParameters(parameters);

                camera.takePicture(new Camera.ShutterCallback() {
                    @Override
                    public void onShutter() {
                        if (shutterAction != null) {
                            shutterAction.call();
                        }
                    }
                }, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        if (openPreview) {
                            rxCamera.startPreview();
                        }
                        RxCameraData rxCameraData = new RxCameraData();
                        rxCameraData.cameraData = data;
                        subscriber.onNext(rxCameraData);
                        subscriber.onCompleted();
                    }
                });
            }
        });
    }
}
