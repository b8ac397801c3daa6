/*
 * Collects a check deposit. The user photographs the front and back of a check through
 * CheckScannerCameraActivity, types an amount, and the images are uploaded as Base64 with the
 * amount through Retrofit. Each camera result and each amount edit updates the three form fields
 * and calls changeFormState, which enables the deposit button only when isValidForm passes. The
 * fields are saved in the instance-state Bundle and restored with their previews when the fragment
 * is recreated. A successful upload notifies MainActivity, deletes the captured files and clears
 * the form, and selecting the tab warns a user who is not logged in.
 */
package com.alraro.core.fragments;

import android.Manifest.permission;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.alraro.core.Dashboard;
import com.alraro.core.MainActivity;
import com.alraro.core.MainTabViewEventListener;
import com.alraro.core.R;
import com.alraro.core.TransaxApp;
import com.alraro.core.activityBridge.DashboardSettingBridge;
import com.alraro.core.fragments.Home.HomeFragmentBase;
import com.alraro.core.fragments.custom.FragmentActivityResultBase;
import com.alraro.core.model.BrandImpl;
import com.alraro.core.utils.Constants;
import com.alraro.core.utils.FileUtils;
import com.alraro.core.utils.ImageUtils;
import com.alraro.service.ITransaxApi;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.CookieJar;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Also a MainTabViewEventListener, so the tab host drives the login check through onTabSelected.
 */
public class CheckScannerMainFragment extends FragmentActivityResultBase implements View.OnClickListener,
		MainTabViewEventListener {

	final String TAG = "CheckScanner";

	/**
	 * These request codes tell onActivityResult which side of the check a camera result belongs
	 * to, so the two values must differ.
	 */
	private final int REQUEST_CAMERA_FOR_FRONT_CHECK = 100;
	private final int REQUEST_CAMERA_FOR_BACK_CHECK = 200;

	private ImageView imgLogo;
	private Button btnCaptureFrontCheck;
	private Button btnCaptureBackCheck;
	private Button btnDepositCheck;

	private ProgressDialog progressDialog;

	private ImageView frontCheckImageView;
	private ImageView backCheckImageView;

	/**
	 * Form state: the amount is the raw EditText text, and each path is where the camera activity
	 * saved an image, with null meaning not captured yet or already cleared.
	 */
	private String depositAmountText;
	private String frontCheckImagePath;
	private String backCheckImagePath;

	private EditText editTextDepositAmount;
	private TextView tvDepositAmount;
	private TextView tvCheckScannerDescription;

	private AlertDialog.Builder dialog;

	/**
	 * onSaveInstanceState and onViewStateRestored must use these same keys, or restored fields
	 * come back null.
	 */
	private final String INSTANCE_STATE_DEPOSIT_AMOUNT = "DepositAmount";
	private final String INSTANCE_STATE_FRONT_CHECK_PATH = "FrontCheckPath";
	private final String INSTANCE_STATE_BACK_CHECK_PATH = "BackCheckPath";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.checkscanner_main, container,
				false);

		imgLogo = (ImageView) view.findViewById(R.id.logo);

		btnCaptureFrontCheck = (Button) view
				.findViewById(R.id.btnCaptureFront);
		btnCaptureBackCheck = (Button) view.findViewById(R.id.btnCaptureBack);
		btnDepositCheck = (Button) view.findViewById(R.id.btnDepositCheck);

		frontCheckImageView = (ImageView) view
				.findViewById(R.id.frontCheckImageView);
		backCheckImageView = (ImageView) view
				.findViewById(R.id.backCheckImageView);

		tvDepositAmount = (TextView) view.findViewById(R.id.tvDepositAmount);
		tvCheckScannerDescription = (TextView) view
				.findViewById(R.id.tvCheckScannerDescription);

		editTextDepositAmount = (EditText) view
				.findViewById(R.id.editTextDepositAmount);

		btnCaptureFrontCheck.setOnClickListener(this);
		btnCaptureBackCheck.setOnClickListener(this);
		btnDepositCheck.setOnClickListener(this);

		// Only onTextChanged does work. Every keystroke stores the raw text and re-evaluates the
		// button, so typing "1" and then "." leaves "1.", which still matches and keeps the button
		// enabled.
		editTextDepositAmount.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				depositAmountText = s.toString();
				changeFormState();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// It is not cancelable, so it stays up until one of the Retrofit callbacks dismisses it.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage("Please wait...");
		progressDialog.setCancelable(false);

		// A failure while styling is printed and swallowed so the view is still returned.
		// changeFormState is in the same try, so if styling throws, the button keeps its layout
		// look until the next field change.
		try {
			initializeViewContent();
			changeFormState();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}

	/**
	 * Styles the logo, the labels and both capture buttons from the brand. The capture buttons
	 * invert the brand pair, with the text colour as background and the background colour as text,
	 * which is the same pair the enabled deposit button uses.
	 */
	private void initializeViewContent() throws Exception {
		BrandImpl brand = TransaxApp.getmBrand();
		imgLogo.setImageBitmap(brand.getAppLogo());

		Typeface face = Constants.getARIALNTypeface(getActivity());

		tvDepositAmount.setTypeface(face);
		tvDepositAmount.setTextColor(brand.getTextColor());

		tvCheckScannerDescription.setTypeface(face);
		tvCheckScannerDescription.setTextColor(brand.getTextColor());

		btnCaptureFrontCheck.setBackgroundColor(TransaxApp.getmBrand()
				.getTextColor());
		btnCaptureFrontCheck.setTextColor(TransaxApp.getmBrand()
				.getAppBackgroundColor());

		btnCaptureBackCheck.setBackgroundColor(TransaxApp.getmBrand()
				.getTextColor());
		btnCaptureBackCheck.setTextColor(TransaxApp.getmBrand()
				.getAppBackgroundColor());
	}

	@Override
	public void onClick(View v) {

		// Both capture buttons need camera permission first. When it is missing, the click only
		// asks for camera and storage permission together, and the user must tap again after
		// granting it. The deposit button skips this check.
		if ((v.getId() == R.id.btnCaptureFront || v.getId() == R.id.btnCaptureBack)
				&& ContextCompat.checkSelfPermission(getActivity(), permission.CAMERA)
						!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(getActivity(),
					new String[]{permission.CAMERA, permission.WRITE_EXTERNAL_STORAGE},
					Dashboard.PERMISSION_REQUEST_WRITE_EXTERNAL);
		} else if (v.getId() == R.id.btnCaptureFront) {
			Intent scannerCameraIntent = new Intent(getActivity(),
					CheckScannerCameraActivity.class);
			// The camera activity gets the file name under KEY_ImageFileName and returns the saved
			// location under KEY_ImageFilePath.
			scannerCameraIntent.putExtra(CheckScannerCameraActivity.KEY_ImageFileName, "FrontCheck");
			// The request code decides which path field and preview receive the returned file
			// path.
			startActivityForResult(scannerCameraIntent,
					REQUEST_CAMERA_FOR_FRONT_CHECK);

		} else if (v.getId() == R.id.btnCaptureBack) {
			Intent scannerCameraIntent = new Intent(getActivity(),
					CheckScannerCameraActivity.class);
			scannerCameraIntent.putExtra(CheckScannerCameraActivity.KEY_ImageFileName, "BackCheck");
			startActivityForResult(scannerCameraIntent,
					REQUEST_CAMERA_FOR_BACK_CHECK);
		} else if (v.getId() == R.id.btnDepositCheck) {
			submitCheckData();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any result other than RESULT_OK, such as the user backing out, leaves the earlier path
		// and preview as they were.
		if (requestCode == REQUEST_CAMERA_FOR_FRONT_CHECK) {
			if (resultCode == Activity.RESULT_OK) {
				frontCheckImagePath = data.getStringExtra(CheckScannerCameraActivity.KEY_ImageFilePath);
				setPreviewCheckImage(frontCheckImageView, frontCheckImagePath);
				changeFormState();
			}
		}

		else if (requestCode == REQUEST_CAMERA_FOR_BACK_CHECK) {
			if (resultCode == Activity.RESULT_OK) {
				backCheckImagePath = data.getStringExtra(CheckScannerCameraActivity.KEY_ImageFilePath);
				setPreviewCheckImage(backCheckImageView, backCheckImagePath);
				changeFormState();
			}
		}
	}

	/**
	 * inSampleSize 2 decodes at half width and half height, so a 4000x3000 photo becomes a
	 * 2000x1500 bitmap, using a quarter of the memory. The full-size file is what gets uploaded.
	 */
	private void setPreviewCheckImage(ImageView imageView, String imageFilePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 2;
		Bitmap image = BitmapFactory.decodeFile(imageFilePath, options);
		imageView.setImageBitmap(image);
	}

	/**
	 * Enabled shows the brand colours, and disabled shows white text on light gray.
	 */
	private void changeFormState() {
		if (isValidForm()) {
			btnDepositCheck.setEnabled(true);

			btnDepositCheck
					.setTextColor(TransaxApp.getmBrand().getAppBackgroundColor());
			
			btnDepositCheck
					.setBackgroundColor(TransaxApp.getmBrand().getTextColor());

		} else {
			btnDepositCheck.setEnabled(false);

			btnDepositCheck.setTextColor(Color.WHITE);

			btnDepositCheck.setBackgroundColor(Color.LTGRAY);
		}
	}

	/**
	 * Needs both image paths and an amount. Null and empty strings both count as missing, and the
	 * amount must be a decimal number, such as "12", "12.50" or ".5".
	 */
	private boolean isValidForm() {
		return (frontCheckImagePath != null && !frontCheckImagePath.isEmpty()
				&& backCheckImagePath != null
				&& !backCheckImagePath.isEmpty() && depositAmountText != null && !depositAmountText
					.isEmpty() && depositAmountText.matches("\\d*\\.?\\d+|\\d+\\."));
	}

	/**
	 * Only strings are saved, and the previews are decoded again from the paths on restore.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(INSTANCE_STATE_DEPOSIT_AMOUNT, depositAmountText);
		outState.putString(INSTANCE_STATE_FRONT_CHECK_PATH,
				frontCheckImagePath);
		outState.putString(INSTANCE_STATE_BACK_CHECK_PATH, backCheckImagePath);

	}

	/**
	 * Runs after the views are restored. It reloads both previews from the saved paths and
	 * re-checks the button.
	 */
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if (savedInstanceState != null) {
			depositAmountText = savedInstanceState.getString(INSTANCE_STATE_DEPOSIT_AMOUNT);
			frontCheckImagePath = savedInstanceState.getString(INSTANCE_STATE_FRONT_CHECK_PATH);
			backCheckImagePath = savedInstanceState.getString(INSTANCE_STATE_BACK_CHECK_PATH);
			setPreviewCheckImage(frontCheckImageView, frontCheckImagePath);
			setPreviewCheckImage(backCheckImageView, backCheckImagePath);
			changeFormState();
		}
	}

	/**
	 * Does nothing when the form is invalid. The disabled button already blocks this, but the
	 * check also covers direct calls.
	 */
	private void submitCheckData() {
		if (isValidForm()) {

			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressDialog.show();
				}
			});

			// Both files are read and encoded on the thread that runs this method, which is the
			// click handler's thread, before the request is queued.
			String frontCheckImageBase64 = ImageUtils
					.encodeImageBase64(frontCheckImagePath);
			String backCheckImageBase64 = ImageUtils
					.encodeImageBase64(backCheckImagePath);

			// isValidForm has already ruled out null and non-numbers here, so Double.valueOf always
			// parses the text. For example, "12.50" gives 12.5.
			Double depositAmount = depositAmountText == null ? 0
					: Double.valueOf(depositAmountText);

			BrandImpl brand = TransaxApp.getmBrand();

			URL depositUrl;
			try {
				// The brand's deposit URL is split in two. The scheme and authority, meaning host
				// plus any port, become the Retrofit base URL, and the path is passed to
				// submitCheckData for each call.
				depositUrl = new URL(brand.getDepositCheckUrl());

				// Cookies are stored through SharedPrefsCookiePersistor on the application
				// context, so they outlive this client, which is built anew for each submit.
				CookieJar cookieJar = new PersistentCookieJar(
						new SetCookieCache(),
						new SharedPrefsCookiePersistor(getActivity()
								.getApplicationContext()));

				OkHttpClient okHttpClient = new OkHttpClient.Builder()
						.cookieJar(cookieJar).build();

				Retrofit retrofit = new Retrofit.Builder()
						.client(okHttpClient)
						.baseUrl(
								depositUrl.getProtocol() + "://"
										+ depositUrl.getAuthority())
						.addConverterFactory(GsonConverterFactory.create())
						.build();

				ITransaxApi transaxApi = retrofit.create(ITransaxApi.class);

				Call<ResponseBody> submitCheckCall = transaxApi
						.submitCheckData(depositUrl.getPath(), depositAmount,
								frontCheckImageBase64, backCheckImageBase64);

				// Logs only the lengths of the Base64 strings, not the image data.
				Log.d(TAG, String
						.format("submitting check data baseUrl:%s, path:%s, deposit:%f, front:%d, back:%d",
								depositUrl.getHost(), depositUrl.getPath(),
								depositAmount, frontCheckImageBase64.length(),
								backCheckImageBase64.length()));

				// enqueue runs the request asynchronously, and Retrofit on Android delivers these
				// callbacks on the main thread, where the dialog and views can be touched.
				submitCheckCall.enqueue(new Callback<ResponseBody>() {
					@Override
					public void onResponse(Call<ResponseBody> call,
							Response<ResponseBody> response) {
						// A non-2xx response is routed into onFailure with an IOException naming
						// the status, such as "HTTP 500", so dismissing the dialog and showing the
						// error toast happen in one place.
						if (!response.isSuccessful()) {
							onFailure(call, new IOException("HTTP " + response.code()));
							return;
						}
						progressDialog.dismiss();
						DashboardSettingBridge.getInstance().setDefaultWebViewUrl("http://www.google.com");
						// Only a MainActivity host is notified, and any other host just gets the
						// form cleared.
						if (MainActivity.class.isInstance(getActivity())) {
							((MainActivity) getActivity()).handleSubmittedDepositCheck();
						}
						// Captured files are deleted only after a successful response. On failure
						// the paths and files are kept so the user can submit again.
						clearFormData();
					}

					@Override
					public void onFailure(Call<ResponseBody> call, Throwable t) {
						progressDialog.dismiss();
						Log.e(TAG, "check deposit failed", t);
						Toast.makeText(getActivity(), "Deposit failed, please try again.", Toast.LENGTH_LONG).show();
					}
				});
				
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Deletes each captured file that has a path and nulls the path. Clearing the EditText then
	 * fires onTextChanged, which stores "" and calls changeFormState, so the deposit button ends
	 * up disabled.
	 */
	private void clearFormData() {
		if (frontCheckImagePath != null && !frontCheckImagePath.isEmpty()) {
			FileUtils.deleteFileFromPath(frontCheckImagePath);
			frontCheckImagePath = null;
		}

		if (backCheckImagePath != null && !backCheckImagePath.isEmpty()) {
			FileUtils.deleteFileFromPath(backCheckImagePath);
			backCheckImagePath = null;
		}

		depositAmountText = null;

		editTextDepositAmount.setText(null);

		frontCheckImageView.setImageDrawable(null);
		backCheckImageView.setImageDrawable(null);
	}

	/**
	 * The dialog is built only when no user is logged in, and its OK button hands off to
	 * MainActivity's handler.
	 */
	private void alertIfUnauthorizedUser() {
		if (!HomeFragmentBase.getUserLoggedIn()) {

			dialog = new AlertDialog.Builder(getActivity());
			dialog.setTitle(getActivity().getResources().getString(
					R.string.app_name));

			dialog.setMessage("Please login to use this feature.");

			dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (MainActivity.class.isInstance(getActivity())) {
						((MainActivity) getActivity()).handleUnauthorizedOnDepositCheck();
					}
				}
			});

			dialog.show();
		}
	}

	/**
	 * Runs on every tab selection, so the warning appears again each time a logged-out user opens
	 * this tab.
	 */
	@Override
	public void onTabSelected() {
		alertIfUnauthorizedUser();
	}

	@Override
	public void onTabUnselected() {

	}
}
