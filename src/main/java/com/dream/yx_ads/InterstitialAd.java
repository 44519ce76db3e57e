/*
 * Serves interstitial ads over a Flutter method channel. Calls from the channel go through
 * adStore.dispatch, and load and showAd drive the ad client, whose callbacks reach
 * InterstitialAdListener tagged with a request sequence number. Before each request it saves the
 * host window's flags and system UI visibility, plus system bar visibility and behaviour on
 * Android R and later. It puts them back when the ad is dismissed or fails, or when the object is
 * destroyed. These saved fields are shared with the listener, which calls
 * restoreHostWindowSystemUi itself.
 */
package com.dream.yx_ads;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

class InterstitialAd extends YxBaseAd implements MethodChannel.MethodCallHandler {
    private final YxCoreAd<InterstitialAd> adStore = new YxCoreAd<>();
    private MethodChannel channel;
    /**
     * Package-visible because InterstitialAdListener clears it when the ad is dismissed or fails.
     */
    boolean requestStarted = false;
    private View hostDecorViewBeforeRequest;
    private Window hostWindowBeforeRequest;
    /**
     * Boxed types so that null means nothing was captured; each value is restored only when it is
     * non-null.
     */
    private Integer hostWindowFlagsBeforeRequest;
    private Integer hostSystemUiVisibilityBeforeRequest;
    private Integer hostSystemBarsBehaviorBeforeRequest;
    private Boolean hostStatusBarsVisibleBeforeRequest;
    private Boolean hostNavigationBarsVisibleBeforeRequest;
    private final FlutterPlugin.FlutterPluginBinding rootBinding;

    InterstitialAd() {
        rootBinding = null;
    }

    InterstitialAd(FlutterPlugin.FlutterPluginBinding rootBinding) {
        this.rootBinding = rootBinding;
    }

    void onAttachedToEngine() {
        channel = new MethodChannel(rootBinding.getBinaryMessenger(), YxAdsPlugin.INTERSTITIAL_CHANNEL);
        channel.setMethodCallHandler(this);
    }

    /**
     * Unregisters the handler before dropping the channel so no further calls reach this object,
     * then disposes every ad held in adStore.
     */
    void onDetachedFromEngine() {
        if (channel != null) {
            channel.setMethodCallHandler(null);
            channel = null;
        }
        adStore.disposeAll();
    }

    void setActivity(Activity activity) {
        this.activity = activity;
        // Passes the activity on so ads already held in adStore use the new one, or null after
        // clearActivity.
        adStore.updateActivity(activity);
    }

    void clearActivity() {
        setActivity(null);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        adStore.dispatch(InterstitialAd.class, call, result, rootBinding, YxCoreAd.AdType.INTERSTITIAL, activity);
    }

    @Override
    protected void destroyInternal() {
        super.destroyInternal();
        requestStarted = false;
        // Destroying also restores the host window, so tearing down while an ad is on screen still
        // gives back the saved system UI.
        restoreHostWindowSystemUi();
    }

    @Override
    public Object load(MethodCall call) {
        if (!canRequest()) {
            invokeError(ERROR_CANNOT_REQUEST, "interstitial ad needs an activity and a pid");
            return null;
        }
        // The sequence number goes to the listener, and callbacks from an earlier or ended request
        // fail isRequestActive and are dropped.
        int seq = nextRequestSeq();
        ready = false;
        requestStarted = true;
        // Captured before the request starts, so the saved state is the host's own rather than
        // anything the ad sets afterwards.
        captureHostWindowSystemUi();
        recreateClient().requestInteractionAd(getPlacementId(), new InterstitialAdListener(this, seq));
        return null;
    }

    @Override
    public Object showAd(MethodCall call) {
        // ready is set only by the listener's onAdLoad and cleared on show, dismiss or error, so a
        // second showAd without a new load reports ERROR_NOT_READY.
        if (!ready || adClient == null) {
            invokeError(ERROR_NOT_READY, "interstitial ad is not ready");
            return null;
        }
        adClient.showAd();
        return null;
    }

    private void captureHostWindowSystemUi() {
        Window window = activity.getWindow();
        View decorView = window.getDecorView();
        hostWindowBeforeRequest = window;
        hostDecorViewBeforeRequest = decorView;
        hostWindowFlagsBeforeRequest = window.getAttributes().flags;
        hostSystemUiVisibilityBeforeRequest = decorView.getSystemUiVisibility();
        captureHostWindowInsetsState(window, decorView);
    }

    private void captureHostWindowInsetsState(Window window, View decorView) {
        // Below API 30 the inset fields stay null and reach the restore step as null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }
        WindowInsets insets = decorView.getRootWindowInsets();
        // Root insets are null while the decor view is not attached, and then only the bar
        // behaviour is captured.
        if (insets != null) {
            hostStatusBarsVisibleBeforeRequest = insets.isVisible(WindowInsets.Type.statusBars());
            hostNavigationBarsVisibleBeforeRequest = insets.isVisible(WindowInsets.Type.navigationBars());
        }
        if (window.getInsetsController() != null) {
            hostSystemBarsBehaviorBeforeRequest = window.getInsetsController().getSystemBarsBehavior();
        }
    }

    void restoreHostWindowSystemUi() {
        Window window = hostWindowBeforeRequest;
        if (window != null) {
            if (hostWindowFlagsBeforeRequest != null) {
                // A mask of ~0 replaces every flag bit: saved 0x400 over a current 0x480 gives
                // 0x400, dropping the bit set since capture.
                window.setFlags(hostWindowFlagsBeforeRequest, ~0);
            }
            if (hostSystemUiVisibilityBeforeRequest != null) {
                hostDecorViewBeforeRequest.setSystemUiVisibility(hostSystemUiVisibilityBeforeRequest);
            }
            restoreHostWindowInsetsState(window, hostStatusBarsVisibleBeforeRequest,
                hostNavigationBarsVisibleBeforeRequest, hostSystemBarsBehaviorBeforeRequest);
        }
        // Clearing afterwards makes a second call do nothing, as when onAdDismiss restores and
        // destroyInternal later runs again.
        hostWindowBeforeRequest = null;
        hostDecorViewBeforeRequest = null;
        hostWindowFlagsBeforeRequest = null;
        hostSystemUiVisibilityBeforeRequest = null;
        hostSystemBarsBehaviorBeforeRequest = null;
        hostStatusBarsVisibleBeforeRequest = null;
        hostNavigationBarsVisibleBeforeRequest = null;
    }

    private void restoreHostWindowInsetsState(Window window, Boolean wasStatusBarsVisible, Boolean wasNavigationBarsVisible, Integer systemBarsBehavior) {
        restoreSystemBars(window, wasStatusBarsVisible, wasNavigationBarsVisible, systemBarsBehavior);
    }
}
