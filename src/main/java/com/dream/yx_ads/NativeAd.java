package com.dream.yx_ads;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

/**
 * Native (express) ad exposed to Flutter: it works as the banner does, on its own channel, and
 * the native platform view shows it.
 */
class NativeAd extends BannerAd {
    /**
     * rootBinding stays null with this constructor.
     */
    NativeAd() {
        super();
    }

    NativeAd(FlutterPlugin.FlutterPluginBinding rootBinding) {
        super(rootBinding);
    }

    @Override
    String channelName() {
        return YxAdsPlugin.NATIVE_CHANNEL;
    }

    @Override
    YxCoreAd.AdType adType() {
        return YxCoreAd.AdType.NATIVE;
    }
}
