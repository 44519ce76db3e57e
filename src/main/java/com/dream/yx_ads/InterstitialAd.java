package com.dream.yx_ads;

import android.app.Activity;
import android.view.View;
import android.view.Window;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import npdcc0.DtcLoader;
import npdcc0.hidden.Hidden0;

/**
 * Interstitial ad exposed to Flutter through a method channel. The host* fields hold the host
 * window's flags, system UI visibility and bar state so they can be restored after the ad is
 * dismissed or fails.
 */
class InterstitialAd extends YxBaseAd implements MethodChannel.MethodCallHandler {
    private final YxCoreAd<InterstitialAd> adStore = new YxCoreAd<>();
    private MethodChannel channel;
    private boolean requestStarted = false;
    private View hostDecorViewBeforeRequest;
    private Window hostWindowBeforeRequest;
    /**
     * Boxed types allow null; restoreHostWindowInsetsState also takes nullable bar values and
     * behavior.
     */
    private Integer hostWindowFlagsBeforeRequest;
    private Integer hostSystemUiVisibilityBeforeRequest;
    private Integer hostSystemBarsBehaviorBeforeRequest;
    private Boolean hostStatusBarsVisibleBeforeRequest;
    private Boolean hostNavigationBarsVisibleBeforeRequest;
    private final FlutterPlugin.FlutterPluginBinding rootBinding;

    // Method bodies are bound from native code when the class is initialized.
    static {
        DtcLoader.registerNativesForClass(0, InterstitialAd.class);
        Hidden0.special_clinit_0_160(InterstitialAd.class);
    }

    /**
     * Static accessors let InterstitialAdListener clear requestStarted and restore the host window
     * from outside this class.
     */
    static native void _$$Nest$fputrequestStarted(InterstitialAd ad, boolean requestStarted);

    static native void _$$Nest$mrestoreHostWindowSystemUi(InterstitialAd ad);

    /**
     * rootBinding stays null with this constructor.
     */
    InterstitialAd() {
        rootBinding = null;
    }

    InterstitialAd(FlutterPlugin.FlutterPluginBinding rootBinding) {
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

    private native void captureHostWindowSystemUi();
    private native void captureHostWindowInsetsState(Window window, View decorView);
    private native void restoreHostWindowSystemUi();
    private native void restoreHostWindowInsetsState(Window window, Boolean wasStatusBarsVisible, Boolean wasNavigationBarsVisible, Integer systemBarsBehavior);
}
