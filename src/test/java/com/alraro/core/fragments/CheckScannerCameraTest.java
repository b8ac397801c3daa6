/*
 * Tests the camera activity that the check tab's capture buttons start, over the JpegCamera shadow
 * from CheckTabTestBase. The tests follow the camera permission request and the capture, retake,
 * accept and cancel states, including which views are visible in each. They also check the file
 * name and result handed back to the main screen, the toast shown when no back camera exists, how
 * a picture size is picked from the camera's list, and the arithmetic of the static
 * calculateInSampleSize.
 */
package com.alraro.core.fragments;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.alraro.core.MainActivity;
import com.alraro.core.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.alraro.core.fragments.CheckScannerCameraActivity.calculateInSampleSize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CheckScannerCameraTest extends CheckTabTestBase {

    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as hidden.
     */
    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void frontIsCapturedCroppedAcceptedSavedAndPreviewedOnceCameraIsGranted() throws Exception {
        MainActivity main = launch(brandXml(null));
        // The camera is denied first so the click must ask for it. Robolectric records that
        // request as a started activity carrying the permission action.
        shadowOf(main.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        main.findViewById(R.id.btnCaptureFront).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());
        // The permission request was the only activity started, so the camera screen was not
        // launched while permission was missing.
        assertNull(shadowOf(main).getNextStartedActivity());
        // Granted again so openCamera's click can start the camera activity.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        CheckScannerCameraActivity camera = openCamera(main, R.id.btnCaptureFront);
        // JpegCamera.last is the camera the activity opened once openCamera made its surface
        // available.
        assertTrue(shadowOf(JpegCamera.last).isPreviewing());
        assertTrue(shown(camera, R.id.btnCapture) && !shown(camera, R.id.btnAccept));

        camera.findViewById(R.id.btnCapture).performClick();
        // Lets any work the capture queued on the main looper finish before the views are checked.
        shadowOf(Looper.getMainLooper()).idle();
        Camera.Parameters parameters = JpegCamera.last.getParameters();
        // With no picture-size list injected, the picture size set for capture equals the preview
        // size.
        assertEquals(parameters.getPreviewSize(), parameters.getPictureSize());
        assertTrue(shown(camera, R.id.previewImageView) && shown(camera, R.id.btnRetake) && shown(camera, R.id.btnAccept));
        assertTrue(!shown(camera, R.id.btnCapture) && !shown(camera, R.id.tvCameraDescription));

        camera.findViewById(R.id.btnAccept).performClick();
        // Accept finishes with the saved path under "ImageFilePath". It must lie under images/ in
        // external storage and decode as an image.
        String path = shadowOf(camera).getResultIntent().getStringExtra("ImageFilePath");
        assertEquals(new File(Environment.getExternalStorageDirectory(), "images/FrontCheck.jpg").getPath(), path);
        assertNotNull(BitmapFactory.decodeFile(path));
        // Robolectric does not deliver activity results on its own, so returnResult hands this one
        // to the main screen before the previews are checked.
        returnResult(main, camera);
        assertNotNull(preview(main, R.id.frontCheckImageView));
        assertNull(preview(main, R.id.backCheckImageView));
    }

    @Test
    public void backIsSavedAsBackCheckAndCancelReturnsNothingKeepingItsPreview() throws Exception {
        MainActivity main = launch(brandXml(null));
        // The back button's picture is saved as BackCheck.jpg.
        assertEquals("BackCheck.jpg", new File(capture(main, R.id.btnCaptureBack)).getName());
        Bitmap picture = preview(main, R.id.backCheckImageView);
        assertNotNull(picture);

        CheckScannerCameraActivity camera = openCamera(main, R.id.btnCaptureBack);
        // Cancel must finish with RESULT_CANCELED and no data, and the main screen must keep the
        // very bitmap it showed before.
        camera.findViewById(R.id.btnCancel).performClick();
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
        assertNull(shadowOf(camera).getResultIntent());
        returnResult(main, camera);
        assertSame(picture, preview(main, R.id.backCheckImageView));
    }

    @Test
    public void retakeDropsThePictureForANewCapture() throws Exception {
        CheckScannerCameraActivity camera = openCamera(launch(brandXml(null)), R.id.btnCaptureFront);
        camera.findViewById(R.id.btnCapture).performClick();
        // Retake returns to the live state: the still image and its buttons hide, and the capture
        // button and the hint reappear.
        camera.findViewById(R.id.btnRetake).performClick();
        assertTrue(!shown(camera, R.id.previewImageView) && !shown(camera, R.id.btnRetake) && !shown(camera, R.id.btnAccept));
        assertTrue(shown(camera, R.id.btnCapture) && shown(camera, R.id.tvCameraDescription));
    }

    @Test
    public void cameraThatCannotOpenIsReported() throws Exception {
        // Only a front-facing camera is registered, under id 0, overwriting the back camera that
        // the base's @Before put there, so no back camera is available.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        openCamera(launch(brandXml(null)), R.id.btnCaptureFront);
        assertEquals("Camera not available", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pictureSizeOfThePreviewShapeNearestItsHeightElseOfTheNearestShape() throws Exception {
        MainActivity main = launch(brandXml(null));
        // Each pair holds the injected size list and the expected choice. In the first list the
        // sizes share one shape and differ in height; the second mixes two shapes, and the test
        // expects 1280x720.
        for (String[] sizes : new String[][]{{"160x120,400x300", "400x300"}, {"1280x720,200x200", "1280x720"}}) {
            // Replaces the sizes the camera reports, so the activity chooses only from this list.
            // The base resets it to null before each test.
            JpegCamera.pictureSizes = sizes[0];
            // A fresh camera activity is used for each case, and the chosen size is read once the
            // capture has set it.
            openCamera(main, R.id.btnCaptureFront).findViewById(R.id.btnCapture).performClick();
            Camera.Size size = JpegCamera.last.getParameters().getPictureSize();
            assertEquals(sizes[1], size.width + "x" + size.height);
        }
    }

    @Test
    public void sampleSizeIsLargestPowerOfTwoKeepingBothHalvesAboveRequest() {
        // Traces with halves of the first pair, doubling while both halves divided by the sample
        // stay strictly above the request. 800x600 halves to 400x300, below 1000x750, so 1.
        // 1200x500 halves to 600x250, so 1. 4000x3000 halves to 2000x1500: at 1 both are above, so
        // 2; at 2, 1000 is not above 1000, so the answer stays 2. With 999x700, 1000x750 is above
        // it, so 4; at 4, 500x375 is below, so 4.
        assertEquals(1, calculateInSampleSize(800, 600, 1000, 750));
        assertEquals(1, calculateInSampleSize(1200, 500, 1000, 750));
        assertEquals(2, calculateInSampleSize(4000, 3000, 1000, 750));
        assertEquals(4, calculateInSampleSize(4000, 3000, 999, 700));
    }
}
