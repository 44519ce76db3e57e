/*
 * Serves reward video ads over a Flutter method channel: calls are routed through
 * adStore.dispatch, and the ad client's callbacks arrive in RewardVideoAdListener. The listener
 * can report the same moment through more than one callback. Exposure, video complete, close and
 * reward therefore each pass through a method guarded by its own flag, so each event reaches Dart
 * at most once per request. Closing releases the client and ends the request.
 */
package com.dream.yx_ads;

import android.app.Activity;

import com.youxiao.ssp.ad.bean.SSPAd;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

class RewardVideoAd extends YxBaseAd implements MethodChannel.MethodCallHandler {
    private final YxCoreAd<RewardVideoAd> adStore = new YxCoreAd<>();
    private MethodChannel channel;
    boolean requestStarted = false;
    /**
     * Once-per-request guards, each set by its matching notify or dispatch method and checked
     * before the event is sent.
     */
    private boolean rewardEventSent = false;
    private boolean adExposureEventSent = false;
    private boolean videoCompleteEventSent = false;
    private boolean adCloseEventSent = false;
    private final FlutterPlugin.FlutterPluginBinding rootBinding;

    RewardVideoAd() {
        rootBinding = null;
    }

    RewardVideoAd(FlutterPlugin.FlutterPluginBinding rootBinding) {
        this.rootBinding = rootBinding;
    }

    void onAttachedToEngine() {
        channel = new MethodChannel(rootBinding.getBinaryMessenger(), YxAdsPlugin.REWARD_CHANNEL);
        channel.setMethodCallHandler(this);
    }

    void onDetachedFromEngine() {
        if (channel != null) {
            channel.setMethodCallHandler(null);
            channel = null;
        }
        adStore.disposeAll();
    }

    void setActivity(Activity activity) {
        this.activity = activity;
        adStore.updateActivity(activity);
    }

    void clearActivity() {
        setActivity(null);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        adStore.dispatch(RewardVideoAd.class, call, result, rootBinding, YxCoreAd.AdType.REWARD, activity);
    }

    @Override
    protected void destroyInternal() {
        super.destroyInternal();
        requestStarted = false;
    }

    /**
     * Each load is a new request: the once-per-request event flags start again.
     */
    @Override
    public Object load(MethodCall call) {
        if (!canRequest()) {
            invokeError(ERROR_CANNOT_REQUEST, "reward video ad needs an activity and a pid");
            return null;
        }
        nextRequestSeq();
        ready = false;
        requestStarted = true;
        rewardEventSent = false;
        adExposureEventSent = false;
        videoCompleteEventSent = false;
        adCloseEventSent = false;
        recreateClient().requestRewardVideoAd(getPlacementId(), new RewardVideoAdListener(this));
        return null;
    }

    @Override
    public Object showAd(MethodCall call) {
        // ready is cleared on exposure, so once playback starts, a further showAd reports
        // ERROR_NOT_READY until the next load.
        if (!ready || adClient == null) {
            invokeError(ERROR_NOT_READY, "reward video ad is not ready");
            return null;
        }
        adClient.showAd();
        return null;
    }

    /**
     * Sends one reward event per request, and later calls return early even with different
     * arguments. For example, onReward(int) sends completed true, ad info built from a null ad,
     * and empty extraData and userId.
     */
    void dispatchReward(SSPAd sspAd, boolean completed, String extraData, String userId) {
        if (rewardEventSent) {
            return;
        }
        rewardEventSent = true;
        Map<String, Object> args = createAdInfoArgs(sspAd);
        args.put("completed", completed);
        args.put("extraData", safeString(extraData));
        args.put("userId", safeString(userId));
        invokeEvent(YxAdsPlugin.EVENT_AD_REWARD, args);
    }

    void notifyAdExposure() {
        if (adExposureEventSent) {
            return;
        }
        adExposureEventSent = true;
        // Playing uses up the loaded ad.
        ready = false;
        invokeEmptyEvent(YxAdsPlugin.EVENT_AD_EXPOSURE);
    }

    void notifyVideoComplete() {
        if (videoCompleteEventSent) {
            return;
        }
        videoCompleteEventSent = true;
        invokeEmptyEvent(YxAdsPlugin.EVENT_AD_VIDEO_COMPLETE);
    }

    /**
     * Closing ends the request and releases its client.
     */
    void notifyAdClose() {
        if (adCloseEventSent) {
            return;
        }
        // The flag is set before the release so that a close arriving again through
        // rewardVideoClosed or onStatus type 5 sends nothing more.
        adCloseEventSent = true;
        ready = false;
        requestStarted = false;
        releaseClient();
        invokeEmptyEvent(YxAdsPlugin.EVENT_AD_CLOSE);
    }
}
