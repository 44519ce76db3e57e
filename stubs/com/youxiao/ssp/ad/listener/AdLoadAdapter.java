// Stands in for the ad SDK's listener for interstitial, splash and express (banner, native) ads.
package com.youxiao.ssp.ad.listener;

import com.youxiao.ssp.ad.bean.SSPAd;

public class AdLoadAdapter {
  public void onAdLoad(SSPAd ad) {}

  public void onAdShow(SSPAd ad) {}

  public void onAdClick(SSPAd ad) {}

  public void onAdDismiss(SSPAd ad) {}

  public void onError(int code, String message) {}
}
