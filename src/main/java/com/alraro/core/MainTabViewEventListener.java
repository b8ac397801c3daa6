/*
 * Callbacks MainTabsViewPager sends to tab fragments that implement them.
 */
package com.alraro.core;

public interface MainTabViewEventListener {
    void onTabSelected();
    void onTabUnselected();
}
