package com.alraro.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.alraro.core.listener.CompleteEventListener;
import com.alraro.core.model.BrandImpl;
import com.alraro.service.BrandService;

/**
 * Launcher: loads the brand, shows its splash bitmap and opens MainActivity. Without a
 * connection it only shows the network alert. When the load fails the failure is logged and the
 * screen stays.
 */
public class SplashScreen extends Activity {

    private ImageView splashImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
        splashImageView = (ImageView) findViewById(R.id.splash);

        if (!BrandService.isConnectingToInternet(this)) {
            BrandImpl.showNetworkAlert(this);
            return;
        }

        BrandService.loadBrand(this, new CompleteEventListener<BrandImpl>() {
            @Override
            public void onCompleted(BrandImpl brand) {
                TransaxApp.setmBrand(brand);
                splashImageView.setImageBitmap(brand.getSplashScreen());
                startActivity(new Intent(SplashScreen.this, MainActivity.class));
                finish();
            }

            @Override
            public void onFailure(Throwable e) {
                Log.e("SplashScreen", "Brand not loaded", e);
            }
        });
    }
}
