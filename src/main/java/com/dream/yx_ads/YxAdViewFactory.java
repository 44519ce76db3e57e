/*
 * Creates the Flutter platform views for banner and native ads. The creation args' uniqId is used
 * to fetch a view from BannerAd or NativeAd, depending on the view type this factory was built
 * for, and the result is wrapped in a SimplePlatformView. When a view and a uniqId both exist,
 * disposal is reported back to the owning ad with that same id and view. Any other view type gets
 * an empty view, built on the activity when one is set.
 */
package com.dream.yx_ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

// 广告视图工厂
@SuppressWarnings("deprecation")
class YxAdViewFactory extends PlatformViewFactory {

  private final String viewName;
  private final BannerAd bannerAd;
  private final NativeAd nativeAd;
  private Activity activity;

  YxAdViewFactory(String viewName, BannerAd bannerAd, NativeAd nativeAd) {
    super(StandardMessageCodec.INSTANCE);
    this.viewName = viewName;
    this.bannerAd = bannerAd;
    this.nativeAd = nativeAd;
  }

  void setActivity(Activity activity) {
    this.activity = activity;
  }

  @Override
  public PlatformView create(Context context, int viewId, Object args) {
    // uniqId may be null when the args lack it; no dispose callback is attached then.
    String uniqId = YxBaseAd.getArgument(YxBaseAd.getArguments(args), "uniqId");
    if (YxAdsPlugin.BANNER_VIEW_ID.equals(viewName)) {
      View adView = bannerAd == null ? null : bannerAd.getPlatformView(uniqId, context);
      Runnable onDispose = null;
      // The lambda captures this uniqId and adView, so disposal names the exact view that was
      // handed out.
      if (adView != null && bannerAd != null && uniqId != null) {
        onDispose = () -> bannerAd.onPlatformViewDisposed(uniqId, adView);
      }
      return new SimplePlatformView(context, adView, onDispose);
    }
    if (YxAdsPlugin.NATIVE_VIEW_ID.equals(viewName)) {
      View adView = nativeAd == null ? null : nativeAd.getPlatformView(uniqId, context);
      Runnable onDispose = null;
      if (adView != null && nativeAd != null && uniqId != null) {
        onDispose = () -> nativeAd.onPlatformViewDisposed(uniqId, adView);
      }
      return new SimplePlatformView(context, adView, onDispose);
    }
    Context viewContext = activity == null ? context : activity;
    return new SimplePlatformView(viewContext, null, null);
  }
}
