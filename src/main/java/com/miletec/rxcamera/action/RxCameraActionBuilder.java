/*
 * Builds zoom actions on the camera owned by the given RxCamera as Observables that do nothing
 * until subscribed. Each subscription reads fresh parameters, checks that zoom is supported and
 * that the level lies in 0..getMaxZoom, then applies the level and emits the RxCamera once.
 * Failures arrive through onError as ZoomFailedException with a reason, not as thrown exceptions.
 */
package com.miletec.rxcamera.action;

import android.hardware.Camera;

import com.miletec.rxcamera.RxCamera;
import com.miletec.rxcamera.error.ZoomFailedException;

import rx.Observable;
import rx.Subscriber;

public class RxCameraActionBuilder {
    private RxCamera rxCamera;

    public RxCameraActionBuilder(RxCamera rxCamera) {
        this.rxCamera = rxCamera;
    }

    public Observable<RxCamera> zoom(final int level) {
        return Observable.create(new Observable.OnSubscribe<RxCamera>() {
            @Override
            public void call(Subscriber<? super RxCamera> subscriber) {
                Camera.Parameters parameters = rxCamera.getNativeCamera()
                        .getParameters();

                if (!parameters.isZoomSupported()) {
                    subscriber.onError(new ZoomFailedException(ZoomFailedException.Reason.ZOOM_NOT_SUPPORT));
                    return;
                }

                int maxZoomLevel = parameters.getMaxZoom();

                if (level < 0 || level > maxZoomLevel) {
                    subscriber.onError(new ZoomFailedException(ZoomFailedException.Reason.ZOOM_RANGE_ERROR));
                    return;
                }

                // Camera.Parameters is a copy, so the zoom takes effect only once it is written
                // back with setParameters. For example, with a maximum of 30, level 30 is applied
                // while level 31 is rejected with ZOOM_RANGE_ERROR.
                parameters.setZoom(level);
                rxCamera.getNativeCamera().setParameters(parameters);
                subscriber.onNext(rxCamera);
            }
        });
    }

    public Observable<RxCamera> smoothZoom(final int level) {
        return Observable.create(new Observable.OnSubscribe<RxCamera>() {
            @Override
            public void call(Subscriber<? super RxCamera> subscriber) {
                Camera.Parameters parameters = rxCamera.getNativeCamera()
                        .getParameters();
                if (!parameters.isZoomSupported() || !parameters.isSmoothZoomSupported()) {
                    subscriber.onError(new ZoomFailedException(ZoomFailedException.Reason.ZOOM_NOT_SUPPORT));
                    return;
                }

                // Check that the requested zoom level is in range
                int maxZoomLevel = parameters.getMaxZoom();
                if (level < 0 || level > maxZoomLevel) {
                    subscriber.onError(new ZoomFailedException(ZoomFailedException.Reason.ZOOM_RANGE_ERROR));
                    return;
                }
                // startSmoothZoom returns immediately while the camera zooms gradually, so onNext
                // fires when zooming starts, not when the level is reached.
                rxCamera.getNativeCamera().startSmoothZoom(level);
                subscriber.onNext(rxCamera);
            }
        });
    }
}
