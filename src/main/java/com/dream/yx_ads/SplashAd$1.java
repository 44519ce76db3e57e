package com.dream.yx_ads;

import android.widget.FrameLayout;

import com.youxiao.ssp.ad.bean.SSPAd;
import com.youxiao.ssp.ad.listener.AdLoadAdapter;

// Load, show, click, dismiss and error callbacks for one splash request.
class SplashAd$1 extends AdLoadAdapter {
  /**
   * Holds the requestId and container of a single request, so each callback can check that the
   * request is still the active one.
   */
  final SplashAd this$0;
  final int val$requestId;
  final FrameLayout val$container;

  SplashAd$1(final SplashAd this$0, final int val$requestId, final FrameLayout val$container) {
    this.this$0 = this$0;
    this.val$requestId = val$requestId;
    this.val$container = val$container;
  }

  @Override
  public void onAdLoad(SSPAd ad) {
    // An inactive request must not change ready or emit events.
    if (!SplashAd._$$Nest$misOverlayRequestActive(this$0, val$requestId, val$container)) {
      return;
    }
    // The container can detach between request and load. This is reported as failure 1006, and
    // system UI is restored at once instead of waiting for focus.
    if (!val$container.isAttachedToWindow()) {
      SplashAd._$$Nest$fputrequestInFlight(this$0, false);
      this$0.ready = false;
      SplashAd._$$Nest$mfailToPresent(this$0, 1006, "splash ad container detached after load");
      this$0.invalidateRequests();
      SplashAd._$$Nest$mcleanupOverlay(this$0);
      this$0.releaseClient();
      SplashAd._$$Nest$mrestoreHostWindowSystemUi(this$0);
      return;
    }
    // This is the only place where ready becomes true.
    SplashAd._$$Nest$fputrequestInFlight(this$0, false);
    this$0.ready = true;
    this$0.invokeEmptyEvent("onAdSucceed");
  }

  @Override
  public void onAdShow(SSPAd ad) {
    if (!SplashAd._$$Nest$misOverlayRequestActive(this$0, val$requestId, val$container)) {
      return;
    }
    this$0.invokeEmptyEvent("onAdExposure");
  }

  @Override
  public void onAdClick(SSPAd ad) {
    if (!SplashAd._$$Nest$misOverlayRequestActive(this$0, val$requestId, val$container)) {
      return;
    }
    this$0.invokeEmptyEvent("onAdClicked");
  }

  @Override
  public void onAdDismiss(SSPAd ad) {
    if (!SplashAd._$$Nest$misOverlayRequestActive(this$0, val$requestId, val$container)) {
      return;
    }
    SplashAd._$$Nest$fputrequestInFlight(this$0, false);
    this$0.ready = false;
    this$0.invalidateRequests();
    SplashAd._$$Nest$mcleanupOverlay(this$0);
    this$0.releaseClient();
    // onAdClose is sent only after the host window's system UI has been restored.
    SplashAd._$$Nest$mrestoreHostWindowSystemUiWhenFocused(this$0, () -> this$0.invokeEmptyEvent("onAdClose"));
  }

  @Override
  public void onError(int code, String message) {
    if (!SplashAd._$$Nest$misOverlayRequestActive(this$0, val$requestId, val$container)) {
      return;
    }
    SplashAd._$$Nest$fputrequestInFlight(this$0, false);
    this$0.ready = false;
    this$0.invalidateRequests();
    SplashAd._$$Nest$mcleanupOverlay(this$0);
    this$0.releaseClient();
    // Error teardown is the same as dismiss. The error is reported only after the restore.
    SplashAd._$$Nest$mrestoreHostWindowSystemUiWhenFocused(this$0, () -> this$0.invokeError(code, message));
  }
}
