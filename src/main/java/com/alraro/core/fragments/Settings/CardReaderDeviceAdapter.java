/*
 * Backs the card-reader spinner with a list that shows a placeholder in slot 0 until the dropdown
 * is first opened, then puts the real first reader name back. The list passed in is the caller's
 * own list and is edited in place, while a clone taken at construction is used to find a reader's
 * index. Display text doubles as the key into the name-to-DeviceName map, so getDeviceName answers
 * with whatever text currently sits at a position.
 */
package com.alraro.core.fragments.Settings;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alraro.core.R;
import com.alraro.core.TransaxApp;
import com.alraro.core.model.DeviceName;
import com.alraro.core.utils.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CardReaderDeviceAdapter extends ArrayAdapter<String> {


	Context context;
	private final Typeface face;
	ArrayList<String> cardReaderNames;
	ArrayList<String> selectableValues;
	LayoutInflater inflater;
	String firstElement;
	boolean isFirstTime;
	HashMap<String, DeviceName> deviceNameHashMap;

	public CardReaderDeviceAdapter(Context context, int resourceId, ArrayList<String> objects, HashMap<String, DeviceName> deviceNameHashMap, String text) {
		super(context, resourceId, objects);
		this.context = context;
		// Shallow copy taken before slot 0 is overwritten, so index lookups see the real names;
		// with ["Magtek Reader", "IdTech Reader"] this copy keeps both while the live list becomes
		// ["Select Reader", "IdTech Reader"].
		this.selectableValues = (ArrayList<String>) objects.clone();
		this.cardReaderNames = objects;
		// Requires a non-empty list, as get(0) throws on an empty one.
		this.firstElement = cardReaderNames.get(0);
		this.deviceNameHashMap = deviceNameHashMap;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.face = Constants.getARIALNTypeface(context);
		setDefaultText(text);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// Opening the dropdown puts the real first name back in place of the placeholder, once, so
		// the popup lists every reader.
		if (isFirstTime) {
			this.cardReaderNames.set(0, firstElement);
			isFirstTime = false;
		}
		return getCustomView(position, convertView, parent);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Refreshes on each draw so the closed spinner picks up slot-0 text changed by
		// setDefaultText or setSelectionText.
		notifyDataSetChanged();
		return getCustomView(position, convertView, parent);
	}

	private void setDefaultText(String text) {
		cardReaderNames.set(0, text);
		isFirstTime = true;
	}

	/**
	 * Returns the spinner index for a device by finding its display text in the clone,
	 * case-insensitively, falling back to 0 when nothing matches; for None it instead puts the
	 * text mapped to None back into slot 0. Example: IdTech maps to "IdTech Reader", found at
	 * index 1.
	 */
	public int setSelectionText(DeviceName deviceName) {
		String cardReaderText = getCardReaderText(deviceName);
		if (deviceName != DeviceName.None) {
			this.cardReaderNames.set(0, firstElement);
			isFirstTime = false;
			for (int i = 0; i < selectableValues.size(); i++) {
				if (cardReaderText.equalsIgnoreCase(selectableValues.get(i))) {
					return i;
				}
			}
		} else {
			setDefaultText(cardReaderText);
		}
		return 0;
	}

	/**
	 * Reverse lookup by scanning the map: returns the first key whose value is this device, or
	 * null when none maps to it.
	 */
	private String getCardReaderText(DeviceName deviceName) {
		String cardReaderText = null;
		Set<Map.Entry<String, DeviceName>> set = deviceNameHashMap.entrySet();
		Iterator<Map.Entry<String, DeviceName>> iterator = set.iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, DeviceName> pair = iterator.next();
			if (pair.getValue() == deviceName) {
				cardReaderText = pair.getKey();
				break;
			}
		}
		return cardReaderText;

	}

	public DeviceName getDeviceName(int position) {
		// While the placeholder shows, position 0 yields "Select Reader", which the fragment maps
		// to None.
		String cardReaderNameAsKey = this.cardReaderNames.get(position);
		return deviceNameHashMap.get(cardReaderNameAsKey);
	}

	public View getCustomView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.spinner_rows, parent, false);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.company);
		tv.setTypeface(face);
		tv.setTextAppearance(context, R.style.text_desc_style);
		tv.setText(this.cardReaderNames.get(position));
		// The brand colour is optional here: a failure is logged and the style's colour stays.
		try {
			tv.setTextColor(TransaxApp.getmBrand().getAppBackgroundColor());

		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}
}
