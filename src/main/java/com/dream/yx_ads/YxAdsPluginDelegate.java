/*
 * Owns one handler per ad type, attaches each to its own channel when constructed, and registers
 * the banner and native platform view factories, remembering whether each registration succeeded.
 * Calls on the main channel land here. init starts the SSP SDK, isPlatformViewAvailable reports
 * the registration results, and two calls are accepted as no-ops. setActivity, clearActivity and
 * dispose fan out to every ad handler and both factories. dispose detaches every handler before it
 * clears the activity.
 */
package com.dream.yx_ads;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.youxiao.ssp.core.SSPSdk;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformViewRegistry;

@SuppressWarnings("deprecation")
class YxAdsPluginDelegate implements MethodChannel.MethodCallHandler {
    private static final String TAG = "YxAdsPlugin";

    private final FlutterPlugin.FlutterPluginBinding binding;
    private final BannerAd bannerAd;
    private final NativeAd nativeAd;
    private final RewardVideoAd rewardVideoAd;
    private final InterstitialAd interstitialAd;
    private final SplashAd splashAd;
    private final YxAdViewFactory bannerViewFactory;
    private final YxAdViewFactory nativeViewFactory;

    private Activity activity;
    /**
     * These stay empty until the first init that reaches the SDK. They are used to skip a repeated
     * init with the same ids.
     */
    private String initializedMediaId = "";
    private String initializedChannelId = "";
    private boolean bannerViewRegistered = false;
    private boolean nativeViewRegistered = false;

    YxAdsPluginDelegate(FlutterPlugin.FlutterPluginBinding binding) {
        this.binding = binding;
        bannerAd = new BannerAd(binding);
        nativeAd = new NativeAd(binding);
        rewardVideoAd = new RewardVideoAd(binding);
        interstitialAd = new InterstitialAd(binding);
        splashAd = new SplashAd(binding);
        bannerAd.onAttachedToEngine();
        nativeAd.onAttachedToEngine();
        rewardVideoAd.onAttachedToEngine();
        interstitialAd.onAttachedToEngine();
        splashAd.onAttachedToEngine();
        // Both factories receive both ad handlers; the view id each is built with decides which
        // handler it uses.
        bannerViewFactory = new YxAdViewFactory(YxAdsPlugin.BANNER_VIEW_ID, bannerAd, nativeAd);
        nativeViewFactory = new YxAdViewFactory(YxAdsPlugin.NATIVE_VIEW_ID, bannerAd, nativeAd);
        PlatformViewRegistry platformViewRegistry = binding.getPlatformViewRegistry();
        // A failed registration is logged and recorded as false instead of aborting the
        // constructor; isPlatformViewAvailable then reports false for that view type.
        bannerViewRegistered = registerPlatformViewFactory(
            platformViewRegistry,
            YxAdsPlugin.BANNER_VIEW_ID,
            bannerViewFactory
        );
        nativeViewRegistered = registerPlatformViewFactory(
            platformViewRegistry,
            YxAdsPlugin.NATIVE_VIEW_ID,
            nativeViewFactory
        );
    }

    void setActivity(Activity activity) {
        this.activity = activity;
        bannerAd.setActivity(activity);
        nativeAd.setActivity(activity);
        rewardVideoAd.setActivity(activity);
        interstitialAd.setActivity(activity);
        splashAd.setActivity(activity);
        bannerViewFactory.setActivity(activity);
        nativeViewFactory.setActivity(activity);
    }

    void clearActivity() {
        this.activity = null;
        bannerAd.clearActivity();
        nativeAd.clearActivity();
        rewardVideoAd.clearActivity();
        interstitialAd.clearActivity();
        splashAd.clearActivity();
        bannerViewFactory.setActivity(null);
        nativeViewFactory.setActivity(null);
    }

    void dispose() {
        bannerAd.onDetachedFromEngine();
        nativeAd.onDetachedFromEngine();
        rewardVideoAd.onDetachedFromEngine();
        interstitialAd.onDetachedFromEngine();
        splashAd.onDetachedFromEngine();
        // Ad handlers are detached before the activity is cleared, so clearActivity runs on
        // handlers whose channels are already gone.
        clearActivity();
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "init":
                result.success(initSdk(call));
                break;
            case "setGDPRStatus":
            case "setCustomBid":
                result.success(null);
                break;
            case "isPlatformViewAvailable":
                result.success(isPlatformViewAvailable(call));
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    private Object initSdk(MethodCall call) {
        String mediaId = call.argument("appId");
        String channelId = call.argument("channelId");
        Boolean debug = call.argument("debug");
        // A null channelId is treated as empty so the duplicate check and the choice of SDK init
        // both work on plain strings.
        String targetChannelId = channelId == null ? "" : channelId;
        // Without an appId, init does nothing and returns null; the remembered ids stay as they
        // were.
        if (TextUtils.isEmpty(mediaId)) {
            return null;
        }
        // A repeat of the last appId and channel skips everything, login included. For example,
        // calling init twice with appId "a" and no channelId initialises once, and a new userId on
        // the second call is not logged in.
        if (mediaId.equals(initializedMediaId) && targetChannelId.equals(initializedChannelId)) {
            return null;
        }
        Context context = binding.getApplicationContext();
        boolean isDebug = debug == null ? false : debug;
        SSPSdk.setReqPermission(false);
        // An empty channel uses the init overload without a channel id.
        if (TextUtils.isEmpty(targetChannelId)) {
            SSPSdk.init(context, mediaId, isDebug);
        } else {
            SSPSdk.init(context, mediaId, targetChannelId, isDebug);
        }
        applyAdExternalActionConfirmPolicy();
        SSPSdk.setReqPermission(false);
        String userId = call.argument("userId");
        if (!TextUtils.isEmpty(userId)) {
            SSPSdk.login(userId);
        }
        // The ids are saved only after init and login have run; if a call above throws, they are
        // not updated and the next init tries again.
        initializedMediaId = mediaId;
        initializedChannelId = targetChannelId;
        return null;
    }

    private static final int DOWNLOAD_CONFIRM_POLICY_REQUIRE_CONFIRM = 1;

    private void applyAdExternalActionConfirmPolicy() {
        SSPSdk.setDownloadConfirmPolicy(DOWNLOAD_CONFIRM_POLICY_REQUIRE_CONFIRM);
    }

    private boolean registerPlatformViewFactory(PlatformViewRegistry registry, String viewType,
                                                YxAdViewFactory factory) {
        try {
            registry.registerViewFactory(viewType, factory);
            // Returns true only when registerViewFactory returns without throwing a
            // RuntimeException.
            Log.i(TAG, "PlatformView registered: " + viewType);
            return true;
        } catch (RuntimeException error) {
            Log.e(TAG, "Failed to register PlatformView: " + viewType, error);
            return false;
        }
    }

    private boolean isPlatformViewAvailable(MethodCall call) {
        // A missing or unknown viewType gives false.
        String viewType = call.argument("viewType");
        if (YxAdsPlugin.BANNER_VIEW_ID.equals(viewType)) {
            return bannerViewRegistered;
        }
        if (YxAdsPlugin.NATIVE_VIEW_ID.equals(viewType)) {
            return nativeViewRegistered;
        }
        return false;
    }

}
