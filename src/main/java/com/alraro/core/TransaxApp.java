/*
 * Application class holding process-wide static state: the current brand, which activities such as
 * MainActivity read and replace, and the class of the running activity. At process start it clears
 * persistent cookies and sets up the FontAwesome icon module and Reprint.
 */
package com.alraro.core;

import android.app.Application;

import com.github.ajalt.reprint.core.Reprint;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.alraro.core.model.BrandImpl;
import com.alraro.service.HttpCookieService;

public class TransaxApp extends Application {

    /**
     * Null until set; MainActivity sends the user to SplashScreen while it is null.
     */
    private static BrandImpl mBrand;
    private static Class currentRunningActivityClass = null;

    public static BrandImpl getmBrand() {
        return mBrand;
    }

    public static void setmBrand(BrandImpl mBrand) {
        TransaxApp.mBrand = mBrand;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HttpCookieService.clearAllPersistentCookies(getApplicationContext());
        Iconify.with(new FontAwesomeModule());
        Reprint.initialize(this);
    }

    public static Class getCurrentRunningActivityClass() {
        return currentRunningActivityClass;
    }

    public static void setCurrentRunningActivityClass(Class currentRunningActivityClass) {
        TransaxApp.currentRunningActivityClass = currentRunningActivityClass;
    }
}
