package com.alraro.core.configuration;

import android.content.Context;

import com.alraro.core.R;

public class GlobalConfiguration {

  /**
   * The brand web service; the system property "webServiceBaseUrl" points a run elsewhere.
   */
  public static String webServiceBaseUrl = System.getProperty("webServiceBaseUrl", "http://api.example");

  /**
   * Read from a string resource, so each build's resources decide the id.
   */
  public static String getBrandAgentId(Context context) {
    String brandAgentId = context.getString(R.string.brand_agent_id);
    return brandAgentId;
  }
}
