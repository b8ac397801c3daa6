/*
 * Stand-in for the PersistentCookieJar library's in-memory cookie store, as PersistentCookieJar
 * uses it: iterating (with remove) and adding.
 */
package com.franmontiel.persistentcookiejar.cache;

import java.util.Collection;

import okhttp3.Cookie;

public interface CookieCache extends Iterable<Cookie> {

    /** Adds the cookies; each replaces a cached one of the same name, domain and path. */
    void addAll(Collection<Cookie> cookies);
}
