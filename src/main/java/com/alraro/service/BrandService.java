package com.alraro.service;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.alraro.core.configuration.GlobalConfiguration;
import com.alraro.core.listener.ICompleteEventListener;
import com.alraro.core.model.BrandImpl;
import com.alraro.core.utils.Constants;

/**
 * Loads the brand from the brand web service and keeps the newest one it loaded.
 */
public class BrandService {

    private static final String BRAND_UPDATE_ACTION = "com.brand.update.is";
    private static final String BRAND_UPDATE_STATUS = "status";

    private static BrandImpl mBrand;

    /**
     * The newest brand loaded, or null before the first load succeeds.
     */
    public static BrandImpl getmBrand() {
        return mBrand;
    }

    public static boolean isConnectingToInternet(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Loads the brand in the background: GET webServiceBaseUrl + "/GetBrand?brandAgentId=...",
     * parsed with BrandImpl.parseResponse, its icons decoded. The listener is called on the main
     * thread: onCompleted(brand), after which getmBrand() returns it and the local broadcast
     * "com.brand.update.is" with "status" 1 is sent; or onFailure when the request, the parse or
     * the decoding fails, or the response holds no brand.
     */
    public static void loadBrand(Context context, ICompleteEventListener<BrandImpl> listener) {
        new LoadBrandTask(context.getApplicationContext(), listener).execute();
    }

    private static class LoadBrandTask extends AsyncTask<Void, Void, BrandImpl> {
        private final Context context;
        private final ICompleteEventListener<BrandImpl> listener;
        private Exception error;

        LoadBrandTask(Context context, ICompleteEventListener<BrandImpl> listener) {
            this.context = context;
            this.listener = listener;
        }

        @Override
        protected BrandImpl doInBackground(Void... params) {
            try {
                // Read at call time: the base URL is a setting.
                String url = GlobalConfiguration.webServiceBaseUrl + "/GetBrand?brandAgentId="
                        + GlobalConfiguration.getBrandAgentId(context);
                String xml = Constants.getHtml(url);
                BrandImpl brand = BrandImpl.parseResponse(xml, context);
                if (brand == null) {
                    throw new Exception("Empty brand response from " + url);
                }
                brand.loadIcons();
                return brand;
            } catch (Exception e) {
                error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(BrandImpl brand) {
            if (brand == null) {
                listener.onFailure(error);
                return;
            }
            mBrand = brand;
            Intent intent = new Intent(BRAND_UPDATE_ACTION);
            intent.putExtra(BRAND_UPDATE_STATUS, 1);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            listener.onCompleted(brand);
        }
    }
}
