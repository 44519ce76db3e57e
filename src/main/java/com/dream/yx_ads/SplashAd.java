package com.dream.yx_ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import npdcc0.DtcLoader;
import npdcc0.hidden.Hidden0;

/**
 * Splash ad controller. It keeps the host window's system UI state taken before a request so that
 * state can be restored after dismiss, error or a detached container.
 */
class SplashAd extends YxBaseAd implements MethodChannel.MethodCallHandler {
  private final FlutterPlugin.FlutterPluginBinding rootBinding;
  private MethodChannel channel;
  private View hostDecorViewBeforeRequest;
  private Boolean hostNavigationBarsVisibleBeforeRequest;
  private Boolean hostStatusBarsVisibleBeforeRequest;
  private Integer hostSystemBarsBehaviorBeforeRequest;
  private Integer hostSystemUiVisibilityBeforeRequest;
  private Window hostWindowBeforeRequest;
  private Integer hostWindowFlagsBeforeRequest;
  private FrameLayout overlayContainer;
  private View pendingHostWindowFocusDecorView;
  private ViewTreeObserver.OnWindowFocusChangeListener pendingHostWindowFocusListener;
  /**
   * Every terminal path in SplashAd$1 clears this: load, container detached, dismiss and error.
   */
  private boolean requestInFlight = false;
  /**
   * Shared with the other ad types through YxBaseAd, which keeps the SDK client and the request
   * state.
   */
  private final YxCoreAd<SplashAd> adStore = new YxCoreAd<>();

  // Native method bodies are registered by the native loader.
  static {
    DtcLoader.registerNativesForClass(3, SplashAd.class);
    Hidden0.special_clinit_3_320(SplashAd.class);
  }

  /**
   * Static accessors that give SplashAd$1 and SplashAd$2 access to private members of this class.
   */
  static native void _$$Nest$fputrequestInFlight(SplashAd ad, boolean value);

  static native void _$$Nest$mcleanupOverlay(SplashAd ad);

  static native void _$$Nest$mclearPendingHostWindowFocusRestore(SplashAd ad);

  static native void _$$Nest$mfailToPresent(SplashAd ad, int code, String message);

  static native boolean _$$Nest$misOverlayRequestActive(SplashAd ad, int requestId, FrameLayout container);

  static native void _$$Nest$mrestoreHostWindowSystemUi(SplashAd ad);

  static native void _$$Nest$mrestoreHostWindowSystemUiWhenFocused(SplashAd ad, Runnable afterRestore);

  /**
   * With this constructor rootBinding stays null.
   */
  SplashAd() {
    rootBinding = null;
  }

  SplashAd(FlutterPlugin.FlutterPluginBinding binding) {
    rootBinding = binding;
  }

  native void onAttachedToEngine();

  native void onDetachedFromEngine();

  @Override
  public native void onMethodCall(MethodCall call, MethodChannel.Result result);

  private native void prepareSplash();

  private native void ensureOverlay(Context context);

  private native void requestSplashAd();

  /**
   * Tells the request whether to wait for the host window to regain focus.
   */
  private native void requestSplash(boolean waitForWindowFocus);

  private native void captureHostWindowSystemUi();

  private native void captureHostWindowInsetsState(Window window, View decorView);

  private native void restoreHostWindowSystemUi();

  /**
   * SplashAd$2 runs afterRestore only once the host window has focus again.
   */
  private native void restoreHostWindowSystemUiWhenFocused(Runnable afterRestore);

  private native void clearPendingHostWindowFocusRestore();

  private native void restoreHostWindowInsetsState(Window window, Boolean visibleBeforeTransition,
      Boolean statusBarsVisibleBeforeTransition,
      Integer systemBarsBehaviorBeforeTransition);

  private native boolean attachOverlay();

  private native void failToPresent(int code, String message);

  private native void cleanupOverlay();

  native void setActivity(Activity currentActivity);

  native void clearActivity();

  @Override
  protected native void destroyInternal();

  @Override
  public native Object showAd(MethodCall call);

  @Override
  public native Object load(MethodCall call);

  public native Object loadAdAndShow(MethodCall call);

  /**
   * SplashAd$1 ignores any callback for which this returns false. Each callback passes the
   * requestId and container it was created with.
   */
  private native boolean isOverlayRequestActive(int requestId, FrameLayout container);

}
