/*
 * Settings screen where the user picks a card reader from a spinner and confirms with a button.
 * The view is inflated, the reader names and their DeviceName mapping are built, and then the
 * branded views and the adapter are set up; the name list is shared with the adapter, which edits
 * it in place. Confirming stores the chosen DeviceName through AppSettingService and tells a
 * MainActivity host. Each time the tab is selected, the stored value is read back to set the
 * spinner position.
 */
package com.alraro.core.fragments.Settings;

import android.annotation.TargetApi;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alraro.core.MainActivity;
import com.alraro.core.MainTabViewEventListener;
import com.alraro.core.R;
import com.alraro.core.TransaxApp;
import com.alraro.core.model.DeviceName;
import com.alraro.core.utils.Constants;
import com.alraro.core.views.AppSpinner;
import com.alraro.service.AppSettingService;

import java.util.ArrayList;
import java.util.HashMap;

public class SettingsFragment extends Fragment implements View.OnClickListener, MainTabViewEventListener {


	/**
	 * Kept across view rebuilds; the adapter holds this same list and writes placeholder text into
	 * slot 0.
	 */
	private final ArrayList<String> spinnerTexts = new ArrayList<>();
	private Typeface face;
	private TextView txt_heading;
	private AppSpinner spinner;
	private Button ok_button;
	private ImageView imgLogo;
	private CardReaderDeviceAdapter adapter;
	/**
	 * Keyed by the exact display text, placeholder included, so any spinner position resolves to a
	 * DeviceName.
	 */
	HashMap<String, DeviceName> deviceNameHashMap = new HashMap<>();
	String spinnerDefaultText = "Select Reader";


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.settings_screen, container, false);
		spinner = (AppSpinner) view.findViewById(R.id.desc);
		txt_heading = (TextView) view.findViewById(R.id.heading);
		ok_button = (Button) view.findViewById(R.id.ok_button);
		ok_button.setOnClickListener(this);
		// Must run before bindData, because the adapter constructor reads index 0 of this list.
		prepareSpinnerValues();
		// Branding or adapter failures are logged so that the view is still returned.
		try {
			bindData();
		} catch (Exception e) {
			e.printStackTrace();
		}
		imgLogo = (ImageView) view.findViewById(R.id.logo);
		try {
			imgLogo.setImageBitmap(TransaxApp.getmBrand().getAppLogo());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}

	private void prepareSpinnerValues() {
		// Emptied first, as the list outlives the view and is filled again when the view is rebuilt.
		spinnerTexts.clear();
		// The map is not cleared, but putting the same keys again leaves it unchanged when the
		// view is rebuilt.
		deviceNameHashMap.put(spinnerDefaultText, DeviceName.None);
		spinnerTexts.add("Magtek Reader");
		deviceNameHashMap.put("Magtek Reader", DeviceName.Magtek);
		spinnerTexts.add("IdTech Reader");
		deviceNameHashMap.put("IdTech Reader", DeviceName.IdTech);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void bindData() throws Exception {
		face = Constants.getARIALNTypeface(getActivity());
		txt_heading.setTypeface(face);
		txt_heading.setText("SETTINGS");
		ok_button.setTypeface(face);
		// Text and background brand colours are swapped on the button and the spinner indicator,
		// which inverts them against the heading.
		ok_button.setBackgroundColor(TransaxApp.getmBrand().getTextColor());
		ok_button.setTextColor(TransaxApp.getmBrand().getAppBackgroundColor());
		txt_heading.setTextColor(TransaxApp.getmBrand().getTextColor());
		spinner.setPopupBackgroundDrawable(new ColorDrawable(TransaxApp.getmBrand().getTextColor()));
		spinner.setBackgroundColor(TransaxApp.getmBrand().getTextColor());
		spinner.setIndicatorColor(TransaxApp.getmBrand().getAppBackgroundColor());
		adapter = new CardReaderDeviceAdapter(getActivity(), R.layout.spinner_rows, spinnerTexts, deviceNameHashMap, spinnerDefaultText);
		spinner.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.ok_button) {

			// While slot 0 still shows the placeholder, position 0 resolves to None, so an
			// untouched spinner stores no reader.
			int selectedPosition = spinner.getSelectedItemPosition();
			DeviceName deviceName = adapter.getDeviceName(selectedPosition);
			AppSettingService appSettingService = AppSettingService.getInstance(getActivity().getApplicationContext());
			appSettingService.setSelectedDeviceName(deviceName);
			// Only a MainActivity host is notified; with any other host the setting is just
			// stored.
			if (MainActivity.class.isInstance(getActivity())) {
				((MainActivity) getActivity()).handleDeviceSetting();
			}
		}
	}

	@Override
	public void onTabSelected() {
		// The adapter maps the stored device to an index and may rewrite slot 0, so it must run
		// before setSelection.
		DeviceName deviceNameId = AppSettingService.getInstance(getActivity().getApplicationContext()).getSelectedDeviceName();
		int position = adapter.setSelectionText(deviceNameId);
		spinner.setSelection(position);
	}

	@Override
	public void onTabUnselected() {
	}
}
