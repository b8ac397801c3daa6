/*
 * Full-screen camera activity that lets the user photograph an item, crop it and return the saved
 * JPEG's path to the caller. The camera opens only once the TextureView's surface is available,
 * and the picture size chosen at that point is reused for every capture. A capture decodes a
 * down-sampled bitmap into the crop view and swaps the capture button for retake and accept.
 * Retake restarts the preview and drops the bitmap. Accept writes the cropped image to external
 * storage, registers it with the media store and returns its path. The camera is closed in
 * onDestroy.
 */
package com.alraro.core.fragments;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.edmodo.cropper.CropImageView;
import com.miletec.rxcamera.RxCamera;
import com.miletec.rxcamera.RxCameraData;
import com.miletec.rxcamera.config.RxCameraConfig;
import com.miletec.rxcamera.config.RxCameraConfigChooser;
import com.miletec.rxcamera.request.Func;
import com.alraro.core.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

public class CheckScannerCameraActivity extends AppCompatActivity implements View.OnClickListener, TextureView.SurfaceTextureListener {

  private CropImageView cropImageView;
  private Bitmap capturedImage;
  private final String Tag = "CheckScannerCamera";
  private RxCamera camera;
  private TextureView surfaceView;
  /**
   * This is the base name for the saved file, read from the launching intent; a .jpg suffix is
   * added when saving.
   */
  private String imageFileName;
  private TextView btnAccept, btnCancel, btnCaptureImage, btnRetake;
  private TextView tvCameraDescription;
  /**
   * The capture size is chosen in openCamera from the camera's supported picture sizes and stays
   * zero until the camera has opened.
   */
  private int pictureWidth;
  private int pictureHeight;
  public static final String KEY_ImageFileName = "ImageFileName";
  public static final String KEY_ImageFilePath = "ImageFilePath";
  private String imageFilePath;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // This runs before setContentView. Each flag is XOR-toggled, so on a window where the flags
    // are clear this hides the navigation and status bars.
    toggleHideBar();
    imageFileName = getIntent().getStringExtra(KEY_ImageFileName);

    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
      WindowManager.LayoutParams.FLAG_FULLSCREEN);

    setContentView(R.layout.checkscanner_camera);

    btnCancel = (TextView) findViewById(R.id.btnCancel);
    btnCaptureImage = (TextView) findViewById(R.id.btnCapture);
    btnRetake = (TextView) findViewById(R.id.btnRetake);
    btnAccept = (TextView) findViewById(R.id.btnAccept);
    tvCameraDescription = (TextView) findViewById(R.id.tvCameraDescription);

    cropImageView = (CropImageView) findViewById(R.id.previewImageView);

    surfaceView = (TextureView) findViewById(R.id.surfaceView);
    surfaceView.setSurfaceTextureListener(this);

    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //turn off screen timeout

    btnCancel.setOnClickListener(this);
    btnCaptureImage.setOnClickListener(this);
    btnAccept.setOnClickListener(this);
    btnRetake.setOnClickListener(this);
    // capturedImage is still null here, so this shows the capture button and description and hides
    // retake and accept.
    setButtonsState(true);
  }

  /**
   * XOR flips each flag, so a second call restores the earlier state. Each flag is flipped only
   * when the running SDK passes its version check.
   */
  public void toggleHideBar() {
    int uiOptions = this.getWindow().getDecorView().getSystemUiVisibility();
    int newUiOptions = uiOptions;


    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    }

    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
      newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
    }

    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
      newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    }

    this.getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
  }

  private void openCamera() {
    Point point = getDisplayPoint();

    // Asks for the back camera with autofocus, a 15 to 30 fps preview, and a preferred preview
    // size equal to the display's pixel size.
    RxCameraConfig config = RxCameraConfigChooser
      .obtain()
      .useBackCamera()
      .setAutoFocus(true)
      .setPreferPreviewFrameRate(15, 30)
      .setPreferPreviewSize(new Point(point.x, point.y))
      .setHandleSurfaceEvent(true)
      .get();


    Log.d(Tag, "config: " + config);

    RxCamera
      .open(this, config)
      .flatMap(new Func1<RxCamera, Observable<RxCamera>>() {
        @Override
        public Observable<RxCamera> call(RxCamera rxCamera) {

          // The picture size is derived from the final preview size, so captured frames keep
          // roughly the preview's shape; see getOptimalSize.
          camera=rxCamera;
          Point previewPoint=camera.getFinalPreviewSize();
          List<Camera.Size> pictureSizes = camera.getNativeCamera().getParameters().getSupportedPictureSizes();
          Camera.Size optimalSize = getOptimalSize(pictureSizes, previewPoint.x, previewPoint.y);
          pictureWidth = optimalSize.width;
          pictureHeight = optimalSize.height;
          // Binding the texture has to follow opening, and starting the preview has to follow
          // binding, which is why the steps are chained with flatMap.
          return rxCamera.bindTexture(surfaceView);
        }
      })
      .flatMap(new Func1<RxCamera, Observable<RxCamera>>() {
        @Override
        public Observable<RxCamera> call(RxCamera rxCamera) {
          Log.d(
            Tag,
            "isbindsurface: " + rxCamera.isBindSurface()
              + ", thread: " + Thread.currentThread()
          );
          return rxCamera.startPreview();
        }
      })
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(new Subscriber<RxCamera>() {
        @Override
        public void onCompleted() {

        }

        @Override
        public void onError(Throwable e) {
          Log.e(Tag, "camera not opened", e);
          Toast.makeText(CheckScannerCameraActivity.this, "Camera not available", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onNext(RxCamera camera) {
          CheckScannerCameraActivity.this.camera=camera;
        }
      });
  }

  /**
   * Returns the default display's size in pixels, which openCamera uses as the preferred preview
   * size.
   */
  private Point getDisplayPoint() {
    Display display = getWindowManager().getDefaultDisplay();
    Point point = new Point();
    display.getSize(point);
    return point;
  }


  /**
   * isEnabled sets only clickability. Which buttons are visible depends solely on whether a
   * captured image is held.
   */
  private void setButtonsState(boolean isEnabled) {
    btnCaptureImage.setClickable(isEnabled);
    btnRetake.setClickable(isEnabled);
    btnAccept.setClickable(isEnabled);

    if (capturedImage == null) {
      btnCaptureImage.setVisibility(View.VISIBLE);
      tvCameraDescription.setVisibility(View.VISIBLE);
      btnRetake.setVisibility(View.GONE);
      btnAccept.setVisibility(View.GONE);
    } else {
      btnCaptureImage.setVisibility(View.GONE);
      tvCameraDescription.setVisibility(View.GONE);
      btnRetake.setVisibility(View.VISIBLE);
      btnAccept.setVisibility(View.VISIBLE);
    }

  }

  @Override
  protected void onDestroy() {
    releaseCamera();
    super.onDestroy();
  }

  /**
   * Errors while closing are logged and swallowed so that onDestroy can still finish.
   */
  private void releaseCamera() {
    try {
      if (camera != null) {
        camera.closeCamera();
      }
    } catch (Exception e) {
      e.printStackTrace();
      Log.e("error", e.toString());
      camera = null;
    }
  }

  private void takeImage() {
    // Captures only when a camera has been opened; taps before the preview is ready do nothing.
    if (checkCamera()) {
      camera.request()
        .takePictureRequest(true, new Func() {
          @Override
          public void call() {
            Log.d(Tag, "Captured");
          }
        }, pictureWidth, pictureHeight, ImageFormat.JPEG)
        .subscribe(new Action1<RxCameraData>() {
          @Override
          public void call(RxCameraData rxCameraData) {
            // Blocks taps while the bitmap is decoded.
            setButtonsState(false);
            // The first decode at full size only supplies the dimensions for the sample size; the
            // second decode produces the smaller preview bitmap.
            Bitmap bm = BitmapFactory.decodeByteArray(rxCameraData.cameraData, 0, rxCameraData.cameraData.length);
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = calculateInSampleSize(bm.getWidth(), bm.getHeight(), cropImageView.getWidth(), cropImageView.getHeight());
            // Decode bitmap with inSampleSize set
            Bitmap previewImageBitmap = BitmapFactory.decodeByteArray(rxCameraData.cameraData, 0, rxCameraData.cameraData.length, options);

            capturedImage = previewImageBitmap;
            cropImageView.setImageBitmap(previewImageBitmap);
            // Sets the crop aspect ratio to 1:1.
            cropImageView.setAspectRatio(10, 10);
            cropImageView.setVisibility(View.VISIBLE);
            // capturedImage is now set, so this hides capture and shows retake and accept.
            setButtonsState(true);

          }
        });
    }
  }


  private boolean checkCamera() {
    return camera != null && camera.isOpenCamera();
  }

  private void saveCapturedImageToStorage() {
    try {
      final String state = Environment.getExternalStorageState();
      // The saved image is the selected crop region, which replaces the preview bitmap in
      // capturedImage.
      capturedImage = cropImageView.getCroppedImage();

      File file;
      if (state.contains(Environment.MEDIA_MOUNTED)) {
        file = new File(Environment.getExternalStorageDirectory() + "/images");
      } else {
        file = new File(Environment.getExternalStorageDirectory() + "/images");
      }
      boolean success = true;
      if (!file.exists()) {
        success = file.mkdirs();
      }
      if (success) {
        // The file is <external storage>/images/<imageFileName>.jpg. If a file with that name
        // exists, createNewFile leaves it and the stream below overwrites it.
        final File imageFile = new File(file.getAbsolutePath() + File.separator + imageFileName + ".jpg");
        imageFile.createNewFile();
        final ByteArrayOutputStream ostream = new ByteArrayOutputStream();
        // The image is compressed at JPEG quality 100 into memory first, then written in one call;
        // try-with-resources closes the file stream even if the write fails.
        capturedImage.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
        try (FileOutputStream fout = new FileOutputStream(imageFile)) {
          fout.write(ostream.toByteArray());
        }
        final ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.DATA, imageFile.getAbsolutePath());
        // The path is set only after the file is written, so an exception before this point leaves
        // it null and no result is returned.
        imageFilePath = imageFile.getAbsolutePath();

        // Registers the file with the media store under its absolute path, marked as a JPEG with
        // the current time.
        getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

      } else {
        Toast.makeText(getBaseContext(), "Image Not saved", Toast.LENGTH_SHORT).show();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private void restartCamera() {
    // Resumes the preview, hides the crop view and frees the captured bitmap. With capturedImage
    // back to null, setButtonsState shows the capture button again.
    camera.startPreview();
    cropImageView.setVisibility(View.INVISIBLE);
    capturedImage.recycle();
    capturedImage = null;
    setButtonsState(true);
    surfaceView.setClickable(true);
  }

  /**
   * Returns RESULT_OK with the saved file's path only once a file was written; otherwise the
   * activity finishes cancelled, and the caller keeps its previous image.
   */
  private void acceptCurrentImage() {
    setButtonsState(false);
    saveCapturedImageToStorage();

    Intent i = new Intent();
    i.putExtra(KEY_ImageFilePath, imageFilePath);
    if (imageFilePath != null) {
      setResult(RESULT_OK, i);
    }
    finish();
  }

  /**
   * Picks a supported size in three passes. First it looks for an exact width and height match.
   * Failing that, among sizes whose height/width ratio is within 0.1 of the target's, it takes the
   * one with the closest height. Failing that, it takes the size with the closest ratio. Example:
   * for a 1920x1080 target (ratio 0.5625) with no exact match, 1600x1200 (ratio 0.75) is out of
   * tolerance, so 1280x720 (ratio 0.5625) is chosen. A null or empty list gives null.
   */
  private Camera.Size getOptimalSize(List<Camera.Size> sizes, int targetWidth, int targetHeight) {
    final double Ratio_Tolerance = .1;
    double targetRatio = (double) targetHeight / targetWidth;
    Camera.Size optimalSize = null;
    double minDiff = Double.MAX_VALUE;

    if (sizes == null) {
      optimalSize = null;
    } else {
      for (Camera.Size size : sizes) {
        if (size.width == targetWidth && size.height == targetHeight) {
          optimalSize = size;
        }
      }

      if (optimalSize == null) {
        for (Camera.Size size : sizes) {
          double ratio = (double) size.height / size.width;
          if (Math.abs(ratio - targetRatio) > Ratio_Tolerance) {
            continue;
          }
          if (Math.abs(size.height - targetHeight) < minDiff) {
            optimalSize = size;
            minDiff = Math.abs(size.height - targetHeight);
          }
        }
      }

      if (optimalSize == null) {
        double minRatioDiff = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
          double sizeRatio = (double) size.height / size.width;
          double ratioDiff = Math.abs(targetRatio - sizeRatio);
          if (ratioDiff < minRatioDiff) {
            optimalSize = size;
            minRatioDiff = ratioDiff;
          }
        }
      }
    }
    return optimalSize;
  }


  @Override
  public void onClick(View view) {
    // Dispatches by view id. Cancel finishes without setting a result, so the caller sees
    // RESULT_CANCELED.
    int id = view.getId();
    if (id == R.id.btnCancel) {
      this.finish();
    } else if (id == R.id.btnCapture) {
      takeImage();
    } else if (id == R.id.btnAccept) {
      acceptCurrentImage();
    } else if (id == R.id.btnRetake) {
      restartCamera();
    }
  }

  /**
   * Example: a 4000x3000 source for a 1000x750 view halves to 2000x1500. At 1 both halves exceed
   * the request, so the value doubles to 2. There 1500/2 = 750 is not above 750, so it returns 2
   * and the decode is 2000x1500. A source that already fits returns 1.
   */
  public static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
    int inSampleSize = 1;

    if (height > reqHeight || width > reqWidth) {

      final int halfHeight = height / 2;
      final int halfWidth = width / 2;

      // Calculate the largest inSampleSize value that is a power of 2 and keeps both
      // height and width larger than the requested height and width.
      while ((halfHeight / inSampleSize) > reqHeight
        && (halfWidth / inSampleSize) > reqWidth) {
        inSampleSize *= 2;
      }
    }

    return inSampleSize;
  }

  @Override
  public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
    // Opening waits for this callback because the camera binds its preview to this TextureView.
    openCamera();
  }

  @Override
  public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

  }

  @Override
  public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
    return false;
  }

  @Override
  public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

  }
}
