// Stands in for the ad SDK (an ad service is not rebuilt here): it only records that it was set up.
package com.youxiao.ssp.core;

import android.content.Context;

public final class SSPSdk {
  private static boolean initialized;

  private SSPSdk() {}

  public static void init(Context context, String mediaId, boolean debug) {
    initialized = true;
  }

  public static void init(Context context, String mediaId, String channelId, boolean debug) {
    initialized = true;
  }

  public static boolean isInitialized() {
    return initialized;
  }

  public static void login(String userId) {}

  public static void setReqPermission(boolean request) {}

  public static void setDownloadConfirmPolicy(int policy) {}
}
