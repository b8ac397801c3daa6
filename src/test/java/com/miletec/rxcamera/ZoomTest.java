/*
 * Opens a Robolectric camera through RxCamera and checks its zoom action. With zoom supported and
 * a maximum of 4, level 4 is applied, while 5 and -1 fail with a range error. A camera without
 * zoom support fails even at level 0.
 */
package com.miletec.rxcamera;

import android.hardware.Camera;

import com.miletec.rxcamera.config.RxCameraConfigChooser;
import com.miletec.rxcamera.error.ZoomFailedException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import rx.observers.TestSubscriber;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ZoomTest {

    /**
     * A back-facing camera is registered as id 0 so the back-camera config finds one to open;
     * toBlocking waits for the opened camera.
     */
    private static RxCamera openBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        return RxCamera.open(RuntimeEnvironment.getApplication(), RxCameraConfigChooser.obtain().useBackCamera().get())
                .toBlocking().first();
    }

    /**
     * Returns the reason of the first error the zoom observable sends, which must be a
     * ZoomFailedException.
     */
    private static ZoomFailedException.Reason failure(RxCamera camera, int level) {
        TestSubscriber<RxCamera> subscriber = new TestSubscriber<>();
        camera.action().zoom(level).subscribe(subscriber);
        return ((ZoomFailedException) subscriber.getOnErrorEvents().get(0)).getReason();
    }

    @Test
    public void levelInRangeIsSetAndOutOfRangeFails() {
        RxCamera camera = openBackCamera();
        Camera.Parameters parameters = camera.getNativeCamera().getParameters();
        // zoom-supported and max-zoom are the raw keys behind Camera.Parameters.isZoomSupported
        // and getMaxZoom.
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "4");
        camera.getNativeCamera().setParameters(parameters);

        assertEquals(camera, camera.action().zoom(4).toBlocking().first());
        assertEquals(4, camera.getNativeCamera().getParameters().getZoom());
        assertEquals(ZoomFailedException.Reason.ZOOM_RANGE_ERROR, failure(camera, 5));
        assertEquals(ZoomFailedException.Reason.ZOOM_RANGE_ERROR, failure(camera, -1));
    }

    @Test
    public void unsupportedZoomFails() {
        assertEquals(ZoomFailedException.Reason.ZOOM_NOT_SUPPORT, failure(openBackCamera(), 0));
    }
}
