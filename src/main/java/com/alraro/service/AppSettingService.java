package com.alraro.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.alraro.core.model.DeviceName;

/**
 * App settings kept in SharedPreferences. The selected card reader is stored by its ordinal.
 */
public class AppSettingService {

    private static final String PREFERENCES_NAME = "AppSetting";
    private static final String SELECTED_DEVICE_NAME_KEY = "selectedDeviceName";

    private static AppSettingService instance;

    private final Context context;
    private final SharedPreferences preferences;

    private AppSettingService(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The instance is made on the first call, and again only if the application context changes.
     */
    public static AppSettingService getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new AppSettingService(appContext);
        }
        return instance;
    }

    /**
     * None until a device is set.
     */
    public DeviceName getSelectedDeviceName() {
        int ordinal = preferences.getInt(SELECTED_DEVICE_NAME_KEY, DeviceName.None.ordinal());
        return DeviceName.values()[ordinal];
    }

    public void setSelectedDeviceName(DeviceName deviceName) {
        preferences.edit().putInt(SELECTED_DEVICE_NAME_KEY, deviceName.ordinal()).apply();
    }
}
