package com.alraro.core.utils;

public class MobileSwipe {

    /**
     * Set once the "connect device" prompt has been shown, so it shows once per process.
     */
    public static boolean isFirst;
}
