package com.dream.yx_ads;

import android.view.ViewTreeObserver;

// Restores the host window's system UI once the window regains focus.
class SplashAd$2 implements ViewTreeObserver.OnWindowFocusChangeListener {
  final SplashAd this$0;
  final Runnable val$afterRestore;

  SplashAd$2(final SplashAd this$0, final Runnable afterRestore) {
    this.this$0 = this$0;
    val$afterRestore = afterRestore;
  }

  /**
   * Focus loss is ignored. When focus returns, the pending listener is cleared first. A null
   * afterRestore is skipped.
   */
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    if (!hasFocus) {
      return;
    }
    SplashAd._$$Nest$mclearPendingHostWindowFocusRestore(this$0);
    SplashAd._$$Nest$mrestoreHostWindowSystemUi(this$0);
    if (val$afterRestore != null) {
      val$afterRestore.run();
    }
  }
}
