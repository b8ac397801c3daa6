/*
 * Keeps one shared instance that carries a pending web view URL, a selected tab and a saved web
 * view state Bundle from whoever sets them to a later reader. Each getter returns the stored value
 * and clears it, so each value is delivered only once.
 */
package com.alraro.core.activityBridge;

import android.os.Bundle;

import com.alraro.core.model.TabName;

public class DashboardSettingBridge {

  private static DashboardSettingBridge instance;

  /**
   * This is a read-once getter: a second call returns null until setDefaultWebViewUrl stores a new
   * value.
   */
  public String getDefaultWebViewUrl() {
    String urlToReturn = defaultWebViewUrl;
    defaultWebViewUrl = null;
    return urlToReturn;
  }

  public void setDefaultWebViewUrl(String defaultWebViewUrl) {
    this.defaultWebViewUrl = defaultWebViewUrl;
  }

  private String defaultWebViewUrl;

  public TabName getSelectedTabName() {
    TabName tabNameToReturn = selectedTabName;
    selectedTabName = null;
    return tabNameToReturn;
  }

  public void setSelectedTabName(TabName selectedTabName) {
    this.selectedTabName = selectedTabName;
  }

  private TabName selectedTabName;

  private DashboardSettingBridge() {

  }

  /**
   * The instance is created on the first call, and later calls return the same object, so values
   * set through it wait until they are read.
   */
  public static DashboardSettingBridge getInstance() {
    if (instance == null) {
      instance = new DashboardSettingBridge();
    }
    return instance;
  }

  Bundle webViewState;

  public void setWebViewState(Bundle webViewState) {
    this.webViewState = webViewState;
  }

  public Bundle getWebViewState() {
    Bundle bundleToReturn = webViewState;
    webViewState = null;
    return bundleToReturn;
  }
}
