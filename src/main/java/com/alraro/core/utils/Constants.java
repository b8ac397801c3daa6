package com.alraro.core.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Constants {

    private static final String TAG = "Debug";

    private static Typeface arialNTypeface;

    /**
     * Loaded from the asset "ARIALN.ttf" on the first call and reused afterwards.
     */
    public static Typeface getARIALNTypeface(Context context) {
        if (arialNTypeface == null) {
            arialNTypeface = Typeface.createFromAsset(context.getAssets(), "ARIALN.ttf");
        }
        return arialNTypeface;
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    /**
     * HTTP GET; returns the response body as UTF-8 text. An error status or a network failure
     * throws IOException.
     */
    public static String getHtml(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("GET");
            InputStream in = connection.getInputStream();
            try {
                return new String(FileUtils.readBytes(in), "UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
