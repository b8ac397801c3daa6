/*
 * Stand-in for the PersistentCookieJar library's cookie jar: an okhttp3 CookieJar that keeps
 * cookies in a CookieCache and the persistent ones in a CookiePersistor, so they outlive the
 * client and the process.
 */
package com.franmontiel.persistentcookiejar;

import com.franmontiel.persistentcookiejar.cache.CookieCache;
import com.franmontiel.persistentcookiejar.persistence.CookiePersistor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class PersistentCookieJar implements CookieJar {

    private final CookieCache cache;
    private final CookiePersistor persistor;
    private boolean loaded = false;

    public PersistentCookieJar(CookieCache cache, CookiePersistor persistor) {
        this.cache = cache;
        this.persistor = persistor;
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        loadPersistedCookies();
        cache.addAll(cookies);

        List<Cookie> persistentCookies = new ArrayList<>();
        for (Cookie cookie : cookies) {
            if (cookie.persistent())
                persistentCookies.add(cookie);
        }
        persistor.saveAll(persistentCookies);
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        loadPersistedCookies();

        long now = System.currentTimeMillis();
        List<Cookie> expiredCookies = new ArrayList<>();
        List<Cookie> matchingCookies = new ArrayList<>();
        for (Iterator<Cookie> it = cache.iterator(); it.hasNext(); ) {
            Cookie cookie = it.next();
            if (cookie.expiresAt() < now) {
                expiredCookies.add(cookie);
                it.remove();
            } else if (cookie.matches(url)) {
                matchingCookies.add(cookie);
            }
        }
        persistor.removeAll(expiredCookies);
        return matchingCookies;
    }

    /** The persisted cookies enter the cache once, before the jar first uses it. */
    private void loadPersistedCookies() {
        if (!loaded) {
            cache.addAll(persistor.loadAll());
            loaded = true;
        }
    }
}
