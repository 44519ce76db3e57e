/*
 * Loads express ads into a FrameLayout that each instance owns, and hands that container to
 * Flutter's banner platform view. Flutter calls arrive on the channel that onAttachedToEngine
 * registers. They go to adStore.dispatch together with the binding, the ad type and the current
 * activity. load clears the container, requests an ad into it and reports the outcome as channel
 * events. Every callback is keyed to a request sequence number, so only the latest request can
 * change ready or send events. The platform view methods look up an instance by uniqId and detach
 * its container from any earlier parent before handing it out.
 */
package com.dream.yx_ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.youxiao.ssp.ad.bean.SSPAd;
import com.youxiao.ssp.ad.listener.AdLoadAdapter;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;


/**
 * Banner ad exposed to Flutter. Each instance renders each ad it loads into its own container,
 * which the banner platform view shows.
 */
class BannerAd extends YxBaseAd implements MethodChannel.MethodCallHandler {
    /**
     * Registry of the instances of this kind. dispatch, disposeAll, updateActivity and
     * getAdInstance all go through it, so the platform view methods can reach the instance for a
     * uniqId rather than this object.
     */
    private final YxCoreAd<BannerAd> adStore = new YxCoreAd<>();
    /**
     * onAttachedToEngine reads its messenger, so only an instance built with a binding can be
     * attached.
     */
    private final FlutterPlugin.FlutterPluginBinding rootBinding;
    private MethodChannel channel;
    /**
     * Created on the first load and kept until destroyInternal. getPlatformView returns this
     * container.
     */
    private FrameLayout adContainer;

    /**
     * rootBinding stays null with this constructor.
     */
    BannerAd() {
        rootBinding = null;
    }

    BannerAd(FlutterPlugin.FlutterPluginBinding rootBinding) {
        this.rootBinding = rootBinding;
    }

    String channelName() {
        return YxAdsPlugin.BANNER_CHANNEL;
    }

    YxCoreAd.AdType adType() {
        return YxCoreAd.AdType.BANNER;
    }

    void onAttachedToEngine() {
        // The name comes from channelName(), so NativeAd's override gives it its own channel with
        // the same handling.
        channel = new MethodChannel(rootBinding.getBinaryMessenger(), channelName());
        channel.setMethodCallHandler(this);
    }

    void onDetachedFromEngine() {
        // The guard lets detach run without a prior attach, or run twice.
        if (channel != null) {
            channel.setMethodCallHandler(null);
            channel = null;
        }
        // The stored ads are disposed only after the handler is gone, so no Flutter call can reach
        // them halfway through.
        adStore.disposeAll();
    }

    void setActivity(Activity activity) {
        this.activity = activity;
        adStore.updateActivity(activity);
    }

    void clearActivity() {
        // Clearing goes through setActivity so that adStore is handed the null too.
        setActivity(null);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // getClass() and adType() let the same dispatch serve both banner and native instances.
        adStore.dispatch(getClass(), call, result, rootBinding, adType(), activity);
    }

    /**
     * width and height are the requested size in logical pixels; a missing one fills the view.
     */
    @Override
    public Object load(MethodCall call) {
        if (!canRequest()) {
            // Fails at once through an error event. No client is created and nothing in the
            // container changes.
            invokeError(ERROR_CANNOT_REQUEST, "ad needs an activity and a pid");
            return null;
        }
        // Taken before the request is made. Each callback below checks it with isRequestActive, so
        // a later load silences this one.
        int seq = nextRequestSeq();
        // showAd refuses from here until this request's onAdLoad succeeds.
        ready = false;
        // A missing size reads as 0 and becomes MATCH_PARENT below. For example, width 320 at
        // density 3 gives 960 px, while the events report 320.
        int width = (int) getDoubleArg("width", 0);
        int height = (int) getDoubleArg("height", 0);
        float density = activity.getResources().getDisplayMetrics().density;
        // One container for the instance's life, so a view already on screen shows the new ad.
        if (adContainer == null) {
            adContainer = new FrameLayout(activity);
        }
        // Drops the previous ad's view, so a failed render leaves the container empty instead of
        // showing stale content.
        adContainer.removeAllViews();
        adContainer.setLayoutParams(new FrameLayout.LayoutParams(
            width > 0 ? (int) (width * density) : FrameLayout.LayoutParams.MATCH_PARENT,
            height > 0 ? (int) (height * density) : FrameLayout.LayoutParams.MATCH_PARENT));
        // Callbacks use this captured reference, not the field, so removeContainer nulling the
        // field does not affect them.
        FrameLayout container = adContainer;
        recreateClient().requestExpressAd(container, getPlacementId(), new AdLoadAdapter() {
            @Override
            public void onAdLoad(SSPAd ad) {
                if (!isRequestActive(seq)) {
                    return;
                }
                // A load that put no view into the container counts as a render failure. ready
                // stays false.
                if (container.getChildCount() == 0) {
                    invokeEvent(YxAdsPlugin.EVENT_AD_RENDER_FAIL, createAdInfoArgs(ad));
                    return;
                }
                ready = true;
                // Success sends two events: succeed, then render success carrying the requested
                // logical size, such as {width=320, height=50}.
                invokeEmptyEvent(YxAdsPlugin.EVENT_AD_SUCCEED);
                invokeEvent(YxAdsPlugin.EVENT_AD_RENDER_SUCCESS, createSizeArgs(width, height));
            }

            @Override
            public void onAdShow(SSPAd ad) {
                if (isRequestActive(seq)) {
                    invokeEvent(YxAdsPlugin.EVENT_AD_EXPOSURE, createAdInfoArgs(ad));
                }
            }

            @Override
            public void onAdClick(SSPAd ad) {
                if (isRequestActive(seq)) {
                    invokeEmptyEvent(YxAdsPlugin.EVENT_AD_CLICKED);
                }
            }

            /**
             * The user closed the ad: its view goes, and Flutter hears of the dislike.
             */
            @Override
            public void onAdDismiss(SSPAd ad) {
                if (!isRequestActive(seq)) {
                    return;
                }
                // Clearing ready and emptying the container mean showAd fails and the platform
                // view shows nothing until the next load.
                ready = false;
                container.removeAllViews();
                invokeEmptyEvent(YxAdsPlugin.EVENT_AD_DID_DISLIKE);
            }

            @Override
            public void onError(int code, String message) {
                if (!isRequestActive(seq)) {
                    return;
                }
                ready = false;
                invokeError(code, message);
            }
        });
        return null;
    }

    @Override
    public Object showAd(MethodCall call) {
        // Needs both a successful render and the client that load created.
        if (!ready || adClient == null) {
            invokeError(ERROR_NOT_READY, "ad is not ready");
            return null;
        }
        adClient.showAd();
        return null;
    }

    @Override
    protected void destroyInternal() {
        // Runs after the base teardown. The next load builds a fresh container, and
        // getPlatformView returns null until then.
        super.destroyInternal();
        removeContainer();
    }

    private void removeContainer() {
        if (adContainer != null) {
            adContainer.removeAllViews();
            detachFromParent(adContainer);
            adContainer = null;
        }
    }

    /**
     * The ad container of the instance with this uniqId, taken from any earlier parent, or null
     * when that instance has none.
     */
    View getPlatformView(String uniqId, Context context) {
        BannerAd ad = adStore.getAdInstance(uniqId);
        if (ad == null || ad.adContainer == null) {
            return null;
        }
        // A View can have only one parent. Detaching lets a new platform view adopt the container
        // that an earlier view still holds.
        detachFromParent(ad.adContainer);
        return ad.adContainer;
    }

    /**
     * The disposed view lets go of the container; the ad itself stays loaded until destroy.
     */
    void onPlatformViewDisposed(String uniqId, View view) {
        BannerAd ad = adStore.getAdInstance(uniqId);
        // Detaches only while the disposed view is still that instance's container. The ad and its
        // children stay in place.
        if (ad != null && ad.adContainer == view) {
            detachFromParent(view);
        }
    }
}
