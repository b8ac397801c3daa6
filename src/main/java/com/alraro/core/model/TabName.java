/*
 * Names the five tabs whose active and inactive icons BrandImpl stores.
 */
package com.alraro.core.model;

public enum TabName {
    Home,
    AboutUs,
    ContactUs,
    Setting,
    CheckScan
}
