package com.dream.yx_ads;

import android.app.Activity;

import com.youxiao.ssp.ad.bean.SSPAd;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import npdcc0.DtcLoader;
import npdcc0.hidden.Hidden0;

/**
 * Reward video ad exposed to Flutter. Exposure, completion and close can each come from two
 * listener callbacks, so they go through the notify methods instead of being sent directly.
 */
class RewardVideoAd extends YxBaseAd implements MethodChannel.MethodCallHandler {
    private final YxCoreAd<RewardVideoAd> adStore = new YxCoreAd<>();
    private MethodChannel channel;
    private boolean requestStarted = false;
    private boolean rewardEventSent = false;
    private boolean adExposureEventSent = false;
    private boolean videoCompleteEventSent = false;
    private boolean adCloseEventSent = false;
    private final FlutterPlugin.FlutterPluginBinding rootBinding;

    // Method bodies are bound from native code when the class is initialized.
    static {
        DtcLoader.registerNativesForClass(2, RewardVideoAd.class);
        Hidden0.special_clinit_2_190(RewardVideoAd.class);
    }

    /**
     * Static accessors let RewardVideoAdListener reach requestStarted and the private notify and
     * reward methods.
     */
    static native void _$$Nest$fputrequestStarted(RewardVideoAd ad, boolean requestStarted);

    /**
     * Listener calls always pass empty extraData and userId. onReward(int) also passes a null
     * sspAd with completed true.
     */
    static native void _$$Nest$mdispatchReward(RewardVideoAd ad, SSPAd sspAd, boolean completed, String extraData, String userId);

    static native void _$$Nest$mnotifyAdClose(RewardVideoAd ad);

    static native void _$$Nest$mnotifyAdExposure(RewardVideoAd ad);

    static native void _$$Nest$mnotifyVideoComplete(RewardVideoAd ad);

    /**
     * rootBinding stays null with this constructor.
     */
    RewardVideoAd() {
        rootBinding = null;
    }

    RewardVideoAd(FlutterPlugin.FlutterPluginBinding rootBinding) {
        this.rootBinding = rootBinding;
    }

    native void onAttachedToEngine();

    native void onDetachedFromEngine();

    native void setActivity(Activity activity);

    native void clearActivity();

    @Override
    public native void onMethodCall(MethodCall call, MethodChannel.Result result);

    @Override
    protected native void destroyInternal();

    @Override
    public native Object load(MethodCall call);

    @Override
    public native Object showAd(MethodCall call);

    private native void dispatchReward(SSPAd sspAd, boolean completed, String extraData, String userId);
    private native void notifyAdExposure();
    private native void notifyVideoComplete();
    private native void notifyAdClose();
}
