// Stands in for the ad SDK's client (an ad service is not rebuilt here). A request before
// SSPSdk.init, or with an empty placement id, fails through the listener's error callback;
// otherwise the ad loads, posted to the main looper, as an SSPAd made from the placement id.
// Express (banner, native) ads render a placeholder into their container when they load, a splash
// ad when it shows. showAd plays the ad as a user would see it through: shown, then closed (a
// reward video: play start, completed, reward, closed; banners and native ads stay shown); asked
// before the ad has loaded, it shows once it loads. Nothing reaches a listener after release().
package com.youxiao.ssp.ad.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.youxiao.ssp.ad.bean.SSPAd;
import com.youxiao.ssp.ad.listener.AdLoadAdapter;
import com.youxiao.ssp.ad.listener.RewardVideoAdAdapter;
import com.youxiao.ssp.core.SSPSdk;

public class AdClient {
  public static final int ERROR_NOT_INITIALIZED = 40001;
  public static final int ERROR_NO_PLACEMENT = 40002;

  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private AdLoadAdapter listener;
  private RewardVideoAdAdapter rewardListener;
  private ViewGroup container;
  private SSPAd ad;
  private boolean express;
  private boolean showWhenLoaded;
  private boolean released;

  public AdClient(Activity activity) {}

  public void requestInteractionAd(String placementId, AdLoadAdapter listener) {
    request(placementId, null, listener, null);
  }

  public void requestRewardVideoAd(String placementId, RewardVideoAdAdapter listener) {
    request(placementId, null, null, listener);
  }

  public void requestSplashAd(ViewGroup container, String placementId, AdLoadAdapter listener) {
    request(placementId, container, listener, null);
  }

  public void requestExpressAd(ViewGroup container, String placementId, AdLoadAdapter listener) {
    request(placementId, container, listener, null);
    express = true;
  }

  public void showAd() {
    if (ad == null) {
      showWhenLoaded = true;
      return;
    }
    if (rewardListener != null) {
      post(rewardListener::startPlayRewardVideo);
      post(() -> rewardListener.playRewardVideoCompleted(ad));
      post(() -> rewardListener.onReward(ad, true));
      post(rewardListener::rewardVideoClosed);
      return;
    }
    post(() -> {
      if (container != null && container.getChildCount() == 0) {
        container.addView(placeholder(container.getContext()));
      }
      listener.onAdShow(ad);
    });
    if (!express) {
      post(() -> listener.onAdDismiss(ad));
    }
  }

  public void release() {
    released = true;
    mainHandler.removeCallbacksAndMessages(null);
  }

  private void request(String placementId, ViewGroup container, AdLoadAdapter listener,
      RewardVideoAdAdapter rewardListener) {
    this.container = container;
    this.listener = listener;
    this.rewardListener = rewardListener;
    int code = !SSPSdk.isInitialized() ? ERROR_NOT_INITIALIZED
        : TextUtils.isEmpty(placementId) ? ERROR_NO_PLACEMENT : 0;
    post(() -> {
      if (code != 0) {
        String message = code == ERROR_NOT_INITIALIZED ? "SDK not initialized" : "empty placement id";
        if (rewardListener != null) {
          rewardListener.loadRewardAdFail(message);
        } else {
          listener.onError(code, message);
        }
        return;
      }
      ad = new SSPAd(placementId);
      if (express) {
        container.addView(placeholder(container.getContext()));
      }
      if (rewardListener != null) {
        rewardListener.loadRewardAdSuc(ad);
      } else {
        listener.onAdLoad(ad);
      }
      if (showWhenLoaded) {
        showAd();
      }
    });
  }

  private void post(Runnable callback) {
    mainHandler.post(() -> {
      if (!released) {
        callback.run();
      }
    });
  }

  private static TextView placeholder(Context context) {
    TextView view = new TextView(context);
    view.setText("Ad");
    view.setGravity(Gravity.CENTER);
    view.setTextColor(Color.WHITE);
    view.setBackgroundColor(0xFF3949AB);
    view.setLayoutParams(new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    return view;
  }
}
