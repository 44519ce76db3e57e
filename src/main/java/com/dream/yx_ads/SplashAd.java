/*
 * Shows a full-screen splash ad from the SSP SDK inside a FrameLayout overlay laid over the host
 * activity's content, and reports its progress to Dart as events. Calls arriving on the splash
 * channel are passed to adStore.dispatch together with the current activity. Each request first
 * ends the previous one with prepareSplash, then saves the host window's flags and system-bar
 * state, attaches the overlay and hands it to a fresh SDK client. RequestListener drops any
 * callback whose request id or overlay is no longer current. Its terminal callbacks tear down the
 * overlay and client and put the saved window state back, using FocusRestoreListener when the
 * window must regain focus first.
 */
package com.dream.yx_ads;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.youxiao.ssp.ad.bean.SSPAd;
import com.youxiao.ssp.ad.listener.AdLoadAdapter;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

class SplashAd extends YxBaseAd implements MethodChannel.MethodCallHandler {
  private final FlutterPlugin.FlutterPluginBinding rootBinding;
  private MethodChannel channel;
  /**
   * Host window state saved by captureHostWindowSystemUi and put back by
   * restoreHostWindowSystemUi, which then nulls all seven fields; null means nothing was saved,
   * and the insets fields also stay null below Android R.
   */
  private View hostDecorViewBeforeRequest;
  private Boolean hostNavigationBarsVisibleBeforeRequest;
  private Boolean hostStatusBarsVisibleBeforeRequest;
  private Integer hostSystemBarsBehaviorBeforeRequest;
  private Integer hostSystemUiVisibilityBeforeRequest;
  private Window hostWindowBeforeRequest;
  private Integer hostWindowFlagsBeforeRequest;
  /**
   * Created on demand by ensureOverlay and given to the SDK as the ad container; cleanupOverlay
   * nulls it, so a listener still holding an older container fails isOverlayRequestActive.
   */
  private FrameLayout overlayContainer;
  /**
   * Decor view and listener of a restore waiting for window focus;
   * clearPendingHostWindowFocusRestore unregisters the listener and nulls both, so at most one
   * wait is pending.
   */
  private View pendingHostWindowFocusDecorView;
  private ViewTreeObserver.OnWindowFocusChangeListener pendingHostWindowFocusListener;
  /**
   * Every terminal path in RequestListener clears this: load, container detached, dismiss and
   * error.
   */
  private boolean requestInFlight = false;
  /**
   * Set by loadAdAndShow: the request asks the SDK to show the ad as soon as it has loaded.
   */
  private boolean showWhenLoaded = false;
  private final YxCoreAd<SplashAd> adStore = new YxCoreAd<>();

  SplashAd() {
    rootBinding = null;
  }

  SplashAd(FlutterPlugin.FlutterPluginBinding binding) {
    rootBinding = binding;
  }

  void onAttachedToEngine() {
    // Needs the constructor that takes a binding, since the no-argument constructor leaves
    // rootBinding null.
    channel = new MethodChannel(rootBinding.getBinaryMessenger(), YxAdsPlugin.SPLASH_CHANNEL);
    channel.setMethodCallHandler(this);
  }

  void onDetachedFromEngine() {
    if (channel != null) {
      channel.setMethodCallHandler(null);
      channel = null;
    }
    adStore.disposeAll();
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    adStore.dispatch(SplashAd.class, call, result, rootBinding, YxCoreAd.AdType.SPLASH, activity);
  }

  /**
   * Ends whatever an earlier request left: its callbacks, overlay, client and pending restore.
   */
  private void prepareSplash() {
    // The pending focus wait is dropped first, so its afterRestore (a deferred request, or an
    // onAdClose or error for the old ad) cannot run once the new request starts. Saved host state
    // is not restored here; the next capture overwrites it.
    clearPendingHostWindowFocusRestore();
    invalidateRequests();
    cleanupOverlay();
    releaseClient();
    ready = false;
    requestInFlight = false;
  }

  private void ensureOverlay(Context context) {
    if (overlayContainer == null) {
      overlayContainer = new FrameLayout(context);
    }
  }

  private void requestSplashAd() {
    // On this early return nothing has been captured or attached yet, so there is nothing to undo.
    if (!canRequest()) {
      invokeError(ERROR_CANNOT_REQUEST, "splash ad needs an activity and a pid");
      return;
    }
    // Capture happens before the overlay exists, so the saved values are the host's own and not
    // whatever the ad later changes.
    captureHostWindowSystemUi();
    ensureOverlay(activity);
    // With no content view the failure is reported as 1005, the overlay is dropped and the state
    // just captured is put back; requestInFlight stays false.
    if (!attachOverlay()) {
      failToPresent(1005, "splash ad has no content view to cover");
      cleanupOverlay();
      restoreHostWindowSystemUi();
      return;
    }
    // The id and this exact overlay instance are bound into the listener; isOverlayRequestActive
    // compares both, so callbacks from a replaced request are ignored.
    int requestId = nextRequestSeq();
    requestInFlight = true;
    recreateClient().requestSplashAd(overlayContainer, getPlacementId(),
        new RequestListener(this, requestId, overlayContainer));
    // For loadAdAndShow, showAd is called on the client right after the request is issued, not
    // from onAdLoad.
    if (showWhenLoaded) {
      adClient.showAd();
    }
  }

  private void requestSplash(boolean waitForWindowFocus) {
    // Only loadAdAndShow passes true. If the activity lacks window focus, the request is deferred
    // until focus returns. A null activity goes straight to requestSplashAd.
    if (waitForWindowFocus && activity != null && !activity.hasWindowFocus()) {
      restoreHostWindowSystemUiWhenFocused(this::requestSplashAd);
      return;
    }
    requestSplashAd();
  }

  private void captureHostWindowSystemUi() {
    Window window = activity.getWindow();
    View decorView = window.getDecorView();
    hostWindowBeforeRequest = window;
    hostDecorViewBeforeRequest = decorView;
    // Stored in boxed fields so that null can mean "not captured".
    hostWindowFlagsBeforeRequest = window.getAttributes().flags;
    hostSystemUiVisibilityBeforeRequest = decorView.getSystemUiVisibility();
    captureHostWindowInsetsState(window, decorView);
  }

  private void captureHostWindowInsetsState(Window window, View decorView) {
    // WindowInsets.isVisible and getInsetsController exist from API 30 (R) on. Below that, the
    // three insets fields stay null and nothing is restored for them.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
      return;
    }
    WindowInsets insets = decorView.getRootWindowInsets();
    // getRootWindowInsets is null while the decor view is not attached; bar visibility is then not
    // saved.
    if (insets != null) {
      hostStatusBarsVisibleBeforeRequest = insets.isVisible(WindowInsets.Type.statusBars());
      hostNavigationBarsVisibleBeforeRequest = insets.isVisible(WindowInsets.Type.navigationBars());
    }
    if (window.getInsetsController() != null) {
      hostSystemBarsBehaviorBeforeRequest = window.getInsetsController().getSystemBarsBehavior();
    }
  }

  private void restoreHostWindowSystemUi() {
    Window window = hostWindowBeforeRequest;
    if (window != null) {
      if (hostWindowFlagsBeforeRequest != null) {
        // A mask of ~0 replaces every window flag with the saved value. For example, if the ad
        // added FLAG_FULLSCREEN after capture, it is cleared again.
        window.setFlags(hostWindowFlagsBeforeRequest, ~0);
      }
      if (hostSystemUiVisibilityBeforeRequest != null) {
        hostDecorViewBeforeRequest.setSystemUiVisibility(hostSystemUiVisibilityBeforeRequest);
      }
      restoreHostWindowInsetsState(window, hostNavigationBarsVisibleBeforeRequest,
          hostStatusBarsVisibleBeforeRequest, hostSystemBarsBehaviorBeforeRequest);
    }
    // The saved state is cleared even when no window was saved, so a second restore does nothing.
    hostWindowBeforeRequest = null;
    hostDecorViewBeforeRequest = null;
    hostWindowFlagsBeforeRequest = null;
    hostSystemUiVisibilityBeforeRequest = null;
    hostSystemBarsBehaviorBeforeRequest = null;
    hostStatusBarsVisibleBeforeRequest = null;
    hostNavigationBarsVisibleBeforeRequest = null;
  }

  /**
   * FocusRestoreListener runs afterRestore only once the host window has focus again. With focus
   * already there, the restore and afterRestore run at once.
   */
  private void restoreHostWindowSystemUiWhenFocused(Runnable afterRestore) {
    // Any earlier wait is dropped so that only the newest afterRestore can run.
    clearPendingHostWindowFocusRestore();
    View decorView = hostDecorViewBeforeRequest;
    // When nothing was captured, the wait falls back to the activity's current decor view; the
    // later restore then only clears fields that are already null.
    if (decorView == null && activity != null) {
      decorView = activity.getWindow().getDecorView();
    }
    // With no view to observe, or focus already present, the restore and afterRestore run at once
    // on the calling thread.
    if (decorView == null || decorView.hasWindowFocus()) {
      restoreHostWindowSystemUi();
      if (afterRestore != null) {
        afterRestore.run();
      }
      return;
    }
    pendingHostWindowFocusDecorView = decorView;
    pendingHostWindowFocusListener = new FocusRestoreListener(this, afterRestore);
    decorView.getViewTreeObserver().addOnWindowFocusChangeListener(pendingHostWindowFocusListener);
  }

  private void clearPendingHostWindowFocusRestore() {
    if (pendingHostWindowFocusDecorView != null && pendingHostWindowFocusListener != null) {
      ViewTreeObserver observer = pendingHostWindowFocusDecorView.getViewTreeObserver();
      // Calling removeOnWindowFocusChangeListener on a ViewTreeObserver that is no longer alive
      // throws IllegalStateException, hence the isAlive check.
      if (observer.isAlive()) {
        observer.removeOnWindowFocusChangeListener(pendingHostWindowFocusListener);
      }
    }
    pendingHostWindowFocusDecorView = null;
    pendingHostWindowFocusListener = null;
  }

  private void restoreHostWindowInsetsState(Window window, Boolean visibleBeforeTransition,
      Boolean statusBarsVisibleBeforeTransition,
      Integer systemBarsBehaviorBeforeTransition) {
    // visibleBeforeTransition carries the navigation-bar visibility, as restoreHostWindowSystemUi
    // passes it.
    restoreSystemBars(window, statusBarsVisibleBeforeTransition, visibleBeforeTransition,
        systemBarsBehaviorBeforeTransition);
  }

  /**
   * Puts the overlay over the activity's content, full size; false when there is no content view.
   */
  private boolean attachOverlay() {
    ViewGroup content = activity == null ? null : activity.findViewById(android.R.id.content);
    if (content == null) {
      return false;
    }
    // The overlay is detached first because addView throws IllegalStateException for a view that
    // already has a parent.
    detachFromParent(overlayContainer);
    content.addView(overlayContainer, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    return true;
  }

  private void failToPresent(int code, String message) {
    Map<String, Object> args = new HashMap<>();
    // Dart receives code and message keys; this class uses 1005 when there is no content view and
    // 1006 when the container is detached after load.
    args.put("code", code);
    args.put("message", safeString(message));
    invokeEvent(YxAdsPlugin.EVENT_AD_FAILED_TO_PRESENT, args);
  }

  private void cleanupOverlay() {
    if (overlayContainer != null) {
      // Whatever the SDK put into the container is removed before the container is detached and
      // forgotten.
      overlayContainer.removeAllViews();
      detachFromParent(overlayContainer);
      overlayContainer = null;
    }
  }

  void setActivity(Activity currentActivity) {
    this.activity = currentActivity;
    // adStore is given the same activity, including null from clearActivity.
    adStore.updateActivity(currentActivity);
  }

  void clearActivity() {
    setActivity(null);
  }

  @Override
  protected void destroyInternal() {
    // Unlike the dismiss and error paths, the host state is restored at once without waiting for
    // focus. The pending wait is dropped first so it can't run afterRestore later.
    super.destroyInternal();
    requestInFlight = false;
    clearPendingHostWindowFocusRestore();
    cleanupOverlay();
    restoreHostWindowSystemUi();
  }

  @Override
  public Object showAd(MethodCall call) {
    // In this class ready becomes true only in onAdLoad with the container still attached;
    // prepareSplash and every terminal listener path clear it.
    if (!ready || adClient == null) {
      invokeError(ERROR_NOT_READY, "splash ad is not ready");
      return null;
    }
    adClient.showAd();
    return null;
  }

  @Override
  public Object load(MethodCall call) {
    // Set before requesting because requestSplashAd reads it; load never waits for window focus.
    showWhenLoaded = false;
    prepareSplash();
    requestSplashAd();
    return null;
  }

  /**
   * Waits for the host window's focus before requesting, and shows the ad once it has loaded.
   */
  public Object loadAdAndShow(MethodCall call) {
    showWhenLoaded = true;
    prepareSplash();
    requestSplash(true);
    return null;
  }

  /**
   * RequestListener ignores any callback for which this returns false. Each callback passes the
   * requestId and container it was created with.
   */
  private boolean isOverlayRequestActive(int requestId, FrameLayout container) {
    // The check uses reference equality, so after cleanupOverlay or a new ensureOverlay, an old
    // listener's container no longer matches.
    return isRequestActive(requestId) && container == overlayContainer;
  }

  // Load, show, click, dismiss and error callbacks for one splash request.
  private static final class RequestListener extends AdLoadAdapter {
    final SplashAd owner;
    final int requestId;
    final FrameLayout container;

    RequestListener(final SplashAd owner, final int requestId, final FrameLayout container) {
      this.owner = owner;
      this.requestId = requestId;
      this.container = container;
    }

    @Override
    public void onAdLoad(SSPAd ad) {
      if (!owner.isOverlayRequestActive(requestId, container)) {
        return;
      }
      // A load into a container that is no longer in a window counts as failure 1006. The whole
      // request is torn down and the host state restored immediately, without waiting for focus.
      if (!container.isAttachedToWindow()) {
        owner.requestInFlight = false;
        owner.ready = false;
        owner.failToPresent(1006, "splash ad container detached after load");
        owner.invalidateRequests();
        owner.cleanupOverlay();
        owner.releaseClient();
        owner.restoreHostWindowSystemUi();
        return;
      }
      owner.requestInFlight = false;
      // This is the only place ready becomes true, which enables showAd.
      owner.ready = true;
      owner.invokeEmptyEvent("onAdSucceed");
    }

    @Override
    public void onAdShow(SSPAd ad) {
      if (!owner.isOverlayRequestActive(requestId, container)) {
        return;
      }
      owner.invokeEmptyEvent("onAdExposure");
    }

    @Override
    public void onAdClick(SSPAd ad) {
      if (!owner.isOverlayRequestActive(requestId, container)) {
        return;
      }
      owner.invokeEmptyEvent("onAdClicked");
    }

    @Override
    public void onAdDismiss(SSPAd ad) {
      if (!owner.isOverlayRequestActive(requestId, container)) {
        return;
      }
      // The state is cleared and the request invalidated first, so any later callback from this
      // listener is ignored.
      owner.requestInFlight = false;
      owner.ready = false;
      owner.invalidateRequests();
      owner.cleanupOverlay();
      owner.releaseClient();
      // onAdClose reaches Dart only after the host window state is back, which may wait until the
      // window regains focus.
      owner.restoreHostWindowSystemUiWhenFocused(() -> owner.invokeEmptyEvent("onAdClose"));
    }

    @Override
    public void onError(int code, String message) {
      if (!owner.isOverlayRequestActive(requestId, container)) {
        return;
      }
      owner.requestInFlight = false;
      owner.ready = false;
      owner.invalidateRequests();
      owner.cleanupOverlay();
      owner.releaseClient();
      // The SDK's code and message are forwarded to Dart only after the restore, in the same way
      // as onAdClose.
      owner.restoreHostWindowSystemUiWhenFocused(() -> owner.invokeError(code, message));
    }
  }

  // Restores the host window's system UI once the window regains focus.
  private static final class FocusRestoreListener
      implements ViewTreeObserver.OnWindowFocusChangeListener {
    final SplashAd owner;
    final Runnable afterRestore;

    FocusRestoreListener(final SplashAd owner, final Runnable afterRestore) {
      this.owner = owner;
      this.afterRestore = afterRestore;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
      // Focus losses are ignored; the listener stays registered until the first gain.
      if (!hasFocus) {
        return;
      }
      // Unregistering first makes this run once; afterRestore then sees the host state already put
      // back.
      owner.clearPendingHostWindowFocusRestore();
      owner.restoreHostWindowSystemUi();
      if (afterRestore != null) {
        afterRestore.run();
      }
    }
  }
}
