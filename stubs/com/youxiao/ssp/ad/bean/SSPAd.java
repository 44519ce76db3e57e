// Stands in for the ad SDK's loaded ad: made from the placement id that was requested.
package com.youxiao.ssp.ad.bean;

public class SSPAd {
  private final String adId;

  public SSPAd(String placementId) {
    adId = placementId;
  }

  public String getAdId() {
    return adId;
  }

  public String getTitle() {
    return "Ad";
  }

  public String getDesc() {
    return "Placeholder ad for " + adId;
  }
}
