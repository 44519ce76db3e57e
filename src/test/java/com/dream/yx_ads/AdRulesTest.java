/*
 * Drives the ad listeners directly against a channel whose Dart receiver records each outgoing
 * method name. One test checks that duplicate reward callbacks send each event once, in order. The
 * other checks that callbacks from a superseded request, or arriving after destroy, send nothing.
 */
package com.dream.yx_ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdRulesTest {
  private final List<String> events = new ArrayList<>();

  private <T extends YxBaseAd> T setUp(T ad) {
    DartExecutor executor = new DartExecutor();
    // Every call the ad sends to Dart appends its method name.
    executor.setDartReceiver((channel, call, result) -> events.add(call.method));
    ad.setup(new MethodChannel(executor, "ad"), null, null, null);
    return ad;
  }

  @Test
  public void rewardEventsGoOutOncePerRequest() {
    RewardVideoAd ad = setUp(new RewardVideoAd());
    RewardVideoAdListener listener = new RewardVideoAdListener(ad);
    listener.startPlayRewardVideo();
    listener.onStatus(0, 0, 3, "");
    listener.playRewardVideoCompleted(0);
    listener.onStatus(0, 0, 6, "");
    listener.onReward(0);
    listener.onReward(null, true);
    listener.rewardVideoClosed();
    listener.onStatus(0, 0, 5, "");
    listener.onStatus(0, 0, 4, "");
    // Repeated rewards, completion and status callbacks collapse to one event of each kind, in
    // this order.
    assertEquals(List.of("onAdExposure", "onVideoComplete", "onAdReward", "onAdClose"), events);
  }

  @Test
  public void interstitialCallbacksOfAnEndedRequestAreDropped() {
    InterstitialAd ad = setUp(new InterstitialAd());
    // Taking a second sequence number ends the first, so "stale" stands for an earlier load.
    InterstitialAdListener stale = new InterstitialAdListener(ad, ad.nextRequestSeq());
    InterstitialAdListener current = new InterstitialAdListener(ad, ad.nextRequestSeq());
    stale.onAdLoad(null);
    assertFalse(ad.ready);
    current.onAdLoad(null);
    // After destroy, the current listener's show and error callbacks are dropped, leaving only the
    // one success.
    ad.destroy(null);
    current.onAdShow(null);
    current.onError(3, "late");
    assertEquals(List.of("onAdSucceed"), events);
  }
}
