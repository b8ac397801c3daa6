/*
 * Receives an app link, records its URI in DashboardSettingBridge as the default web view URL, and
 * forwards to another activity before finishing itself.
 */
package com.alraro.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.alraro.core.activityBridge.DashboardSettingBridge;
import com.alraro.core.model.TabName;

public class HandleAppLinkActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent myIntent = getIntent();

        Intent i;
        Uri uri = myIntent.getData();

        // If MainActivity is the activity currently running, the Home tab is preselected and
        // MainActivity is started; in every other case the app starts again from the splash
        // screen.
        if (TransaxApp.getCurrentRunningActivityClass() != null && TransaxApp.getCurrentRunningActivityClass() == MainActivity.class)
        {
            DashboardSettingBridge.getInstance().setSelectedTabName(TabName.Home);
            i = new Intent(this, MainActivity.class);
        }
        else
        {
            i = new Intent(this, SplashScreen.class);
        }


        DashboardSettingBridge.getInstance().setDefaultWebViewUrl(uri.toString());

        startActivity(i);
        finish();
    }
}
