/*
 * Shared setup for the check tab and camera tests. Before each test a back camera is registered at
 * id 0, any injected picture-size list is cleared, and the camera and storage permissions are
 * granted. JpegCamera shadows Camera so that taking a picture delivers a real JPEG of the chosen
 * size. The helpers chain together: openCamera clicks a tab button and builds the started activity
 * with a surface, capture adds the capture and accept clicks, returnResult feeds the result back
 * to the main screen, and preview reads the bitmap the tab then shows.
 */
package com.alraro.core.fragments;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.TextureView;
import android.widget.ImageView;

import com.alraro.core.AppTestBase;
import com.alraro.core.MainActivity;
import com.alraro.core.R;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

import static org.robolectric.Shadows.shadowOf;

/** The Check deposit tab over a back camera that takes real JPEG pictures, its permission granted. */
@Config(shadows = CheckTabTestBase.JpegCamera.class)
public abstract class CheckTabTestBase extends AppTestBase {

    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Static so tests can reach the camera the activity opened; every open overwrites it.
         */
        static Camera last;
        /**
         * Comma-separated WxH list reported as the supported picture sizes. Null keeps the
         * shadow's defaults. It is reset before each test because statics outlive a test.
         */
        static String pictureSizes;

        @Implementation
        protected static Camera open(int id) {
            // Delegates to ShadowCamera's open and records the returned camera.
            return last = ShadowCamera.open(id);
        }

        @Implementation
        protected Camera.Parameters getParameters() {
            Camera.Parameters p = super.getParameters();
            // The parameter is overridden only when a test injected a list.
            if (pictureSizes != null) {
                p.set("picture-size-values", pictureSizes);
            }
            return p;
        }

        /** A JPEG of the picture size set, as a camera hands over. */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // The JPEG takes whichever picture size the activity set, so tests can read the size
            // that was chosen.
            Camera.Size size = getParameters().getPictureSize();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            // The shutter callback runs before the JPEG callback, both synchronously on the
            // caller's thread. The raw callback is not invoked.
            shutter.onShutter();
            jpeg.onPictureTaken(out.toByteArray(), last);
        }
    }

    @Before
    public void addBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Tests replace id 0 with a front camera to simulate having no back camera.
        ShadowCamera.addCameraInfo(0, info);
        JpegCamera.pictureSizes = null;
        // Both permissions are granted so capturing and saving need no prompts. A test may deny
        // the camera afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Clicks the tab's button and opens the camera activity it starts, once its surface is there. */
    protected static CheckScannerCameraActivity openCamera(MainActivity main, int button) {
        main.findViewById(button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Building from the intent the click started keeps any extras the activity reads.
        CheckScannerCameraActivity camera = Robolectric.buildActivity(CheckScannerCameraActivity.class, intent).setup().get();
        TextureView view = camera.findViewById(R.id.surfaceView);
        // Robolectric provides no real surface, so a texture is attached by hand and the listener
        // is called directly with 320x240. The activity opens its camera at this point.
        view.setSurfaceTexture(new SurfaceTexture(0));
        camera.onSurfaceTextureAvailable(view.getSurfaceTexture(), 320, 240);
        // Lets work the activity posted while opening the camera complete.
        shadowOf(Looper.getMainLooper()).idle();
        return camera;
    }

    /** Hands the camera activity's result back to the main screen. */
    protected static void returnResult(MainActivity main, CheckScannerCameraActivity camera) {
        ShadowActivity result = shadowOf(camera);
        // The camera's own intent is passed as the request so the main screen can match the result
        // to the request it started.
        shadowOf(main).receiveResult(camera.getIntent(), result.getResultCode(), result.getResultIntent());
    }

    /** The picture the tab shows in the image view. */
    protected static Bitmap preview(MainActivity main, int id) {
        Drawable drawable = ((ImageView) main.findViewById(id)).getDrawable();
        // The cast expects that any drawable in the view is a BitmapDrawable.
        return drawable == null ? null : ((BitmapDrawable) drawable).getBitmap();
    }

    /** Captures and accepts a picture; returns the path the camera activity gave back. */
    protected static String capture(MainActivity main, int button) {
        CheckScannerCameraActivity camera = openCamera(main, button);
        camera.findViewById(R.id.btnCapture).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        camera.findViewById(R.id.btnAccept).performClick();
        returnResult(main, camera);
        // Read after returnResult. It is null if the activity finished without data.
        return shadowOf(camera).getResultIntent().getStringExtra(CheckScannerCameraActivity.KEY_ImageFilePath);
    }
}
