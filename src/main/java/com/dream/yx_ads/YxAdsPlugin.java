/*
 * Plugin entry point: on engine attach it opens the main method channel and builds
 * YxAdsPluginDelegate to handle it. Activity lifecycle callbacks pass the current activity to the
 * delegate or clear it. If building the delegate throws, the channel still gets a fallback
 * handler. That handler answers isPlatformViewAvailable with false and every other call with a
 * YX_PLUGIN_UNAVAILABLE error.
 */
package com.dream.yx_ads;

import android.util.Log;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodChannel;

@SuppressWarnings("deprecation")
public class YxAdsPlugin implements FlutterPlugin, ActivityAware {
  /**
   * Channel and view type names must match the strings used on the Dart side.
   */
  public static final String MAIN_CHANNEL = "com.yuntu.ad";
  public static final String SPLASH_CHANNEL = "com.yuntu/splash";

  public static final String BANNER_VIEW_ID = "flutter_yuntu_ads_banner";
  public static final String NATIVE_VIEW_ID = "flutter_yuntu_ads_native";

  public static final String BANNER_CHANNEL = "com.yuntu/banner";
  public static final String NATIVE_CHANNEL = "com.yuntu/native";
  public static final String REWARD_CHANNEL = "com.yuntu/reward";
  public static final String INTERSTITIAL_CHANNEL = "com.yuntu/interstitial";

  /**
   * Event names sent to Dart; SplashAd sends several of these as string literals, so those must
   * stay equal to these values.
   */
  public static final String EVENT_AD_SUCCEED = "onAdSucceed";
  public static final String EVENT_AD_FAILED = "onAdFailed";
  public static final String EVENT_AD_EXPOSURE = "onAdExposure";
  public static final String EVENT_AD_CLICKED = "onAdClicked";
  public static final String EVENT_AD_CLOSE = "onAdClose";
  public static final String EVENT_AD_REWARD = "onAdReward";
  public static final String EVENT_AD_VIDEO_COMPLETE = "onVideoComplete";
  public static final String EVENT_AD_FAILED_TO_PRESENT = "onAdFailedToPresent";
  public static final String EVENT_AD_DID_DISLIKE = "onAdDidDislike";
  public static final String EVENT_AD_RENDER_SUCCESS = "onAdRenderSuccess";
  public static final String EVENT_AD_RENDER_FAIL = "onAdRenderFail";

  private static final String TAG = "YxAdsPlugin";
  private MethodChannel channel;
  private YxAdsPluginDelegate delegate;

  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {
    channel = new MethodChannel(binding.getBinaryMessenger(), MAIN_CHANNEL);
    try {
      delegate = new YxAdsPluginDelegate(binding);
      channel.setMethodCallHandler(delegate);
    } catch (RuntimeException error) {
      // With delegate null, every activity callback and onDetachedFromEngine skip delegate work.
      delegate = null;
      Log.e(TAG, "Failed to attach yx ads plugin delegate.", error);
      channel.setMethodCallHandler((call, result) -> {
        if ("isPlatformViewAvailable".equals(call.method)) {
          result.success(false);
          return;
        }
        result.error("YX_PLUGIN_UNAVAILABLE", "yx_ads plugin delegate unavailable", error.getMessage());
      });
    }

  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    if (channel != null) {
      channel.setMethodCallHandler(null);
      channel = null;
    }
    // dispose detaches every ad handler from its channel and clears the activity.
    if (delegate != null) {
      delegate.dispose();
      delegate = null;
    }
  }

  @Override
  public void onAttachedToActivity(ActivityPluginBinding binding) {
    if (delegate != null) {
      delegate.setActivity(binding.getActivity());
    }
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    // A configuration change clears the activity everywhere, and the reattach callback hands over
    // the new one.
    if (delegate != null) {
      delegate.clearActivity();
    }
  }

  @Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    if (delegate != null) {
      delegate.setActivity(binding.getActivity());
    }
  }

  @Override
  public void onDetachedFromActivity() {
    if (delegate != null) {
      delegate.clearActivity();
    }
  }

}
