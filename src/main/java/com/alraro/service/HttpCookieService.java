package com.alraro.service;

import android.content.Context;

import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * Copies the web view's cookies into the store that the deposit upload's cookie jar reads, so
 * that upload carries the web login's session.
 */
public class HttpCookieService {

    public static void clearAllPersistentCookies(Context context) {
        new SharedPrefsCookiePersistor(context).clear();
    }

    /**
     * Parses a cookie header such as "a=1; b=2" into cookies for the URL's host only, path "/",
     * that never expire (Cookie.Builder clamps Long.MAX_VALUE to its latest date), so they count
     * as persistent. Pairs without a name are skipped.
     */
    public static void saveCookiesAsPersistent(Context context, String url, String cookieHeader) {
        String host = HttpUrl.parse(url).host();
        List<Cookie> cookies = new ArrayList<>();

        for (String pair : cookieHeader.split(";")) {
            int separator = pair.indexOf('=');
            if (separator < 0) {
                continue;
            }
            String name = pair.substring(0, separator).trim();
            String value = pair.substring(separator + 1).trim();
            if (name.isEmpty()) {
                continue;
            }
            cookies.add(new Cookie.Builder()
                    .name(name)
                    .value(value)
                    .hostOnlyDomain(host)
                    .path("/")
                    .expiresAt(Long.MAX_VALUE)
                    .build());
        }

        new SharedPrefsCookiePersistor(context).saveAll(cookies);
    }
}
