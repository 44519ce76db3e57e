// Stands in for the Flutter engine's PlatformViewFactory.
package io.flutter.plugin.platform;

import android.content.Context;

import io.flutter.plugin.common.MessageCodec;

public abstract class PlatformViewFactory {
  protected PlatformViewFactory(MessageCodec<Object> createArgsCodec) {}

  public abstract PlatformView create(Context context, int viewId, Object args);
}
