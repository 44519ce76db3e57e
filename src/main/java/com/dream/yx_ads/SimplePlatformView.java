/*
 * Wraps a native view so Flutter can embed it as a platform view. When no view is given, it puts a
 * transparent, match-parent FrameLayout in its place, and it runs an optional callback when
 * Flutter disposes it.
 */
package com.dream.yx_ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import io.flutter.plugin.platform.PlatformView;

class SimplePlatformView implements PlatformView {
    private final View contentView;
    private final Runnable disposeCallback;

    SimplePlatformView(Context context, View view, Runnable disposeCallback) {
        this.disposeCallback = disposeCallback;
        if (view == null) {
            FrameLayout frameLayout = new FrameLayout(context);
            frameLayout.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            frameLayout.setBackgroundColor(Color.TRANSPARENT);
            contentView = frameLayout;
        } else {
            // A supplied view's own background is replaced with transparent.
            view.setBackgroundColor(Color.TRANSPARENT);
            contentView = view;
        }
    }

    @Override
    public View getView() {
        return contentView;
    }

    @Override
    public void dispose() {
        // With no callback, dispose does nothing and the view is left as it is.
        if (disposeCallback != null) {
            disposeCallback.run();
        }
    }
}
