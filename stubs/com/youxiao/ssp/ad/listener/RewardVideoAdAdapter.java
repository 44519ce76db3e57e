// Stands in for the ad SDK's reward video listener.
package com.youxiao.ssp.ad.listener;

import com.youxiao.ssp.ad.bean.SSPAd;

import java.util.Map;

public class RewardVideoAdAdapter {
  public void loadRewardAdSuc(SSPAd ad) {}

  public void loadRewardAdFail(String message) {}

  public void loadRewardVideoSuc() {}

  public void loadRewardVideoFail(int code, int extra) {}

  public void startPlayRewardVideo() {}

  public void playRewardVideoCompleted(int code) {}

  public void playRewardVideoCompleted(SSPAd ad) {}

  public void onReward(int code) {}

  public void onReward(SSPAd ad, boolean plus, Map<String, Object> extras) {}

  public void onReward(SSPAd ad, boolean plus) {}

  public String getExtraData(SSPAd ad) {
    return null;
  }

  public String getUserId(SSPAd ad) {
    return null;
  }

  public void rewardVideoClick() {}

  public void rewardVideoClosed() {}

  public void onStatus(int status, int extra, int type, String message) {}
}
