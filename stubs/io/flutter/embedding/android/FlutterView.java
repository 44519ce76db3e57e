// Stands in for the Flutter engine's FlutterView: holds its render surface and the engine it shows,
// and takes every touch that reaches it, passing it to the Dart side as a call on "flutter/pointer".
package io.flutter.embedding.android;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;

import java.util.Arrays;

public class FlutterView extends FrameLayout {
  private FlutterEngine attachedEngine;

  public FlutterView(Context context, FlutterTextureView renderSurface) {
    super(context);
    addView(renderSurface);
  }

  public void attachToFlutterEngine(FlutterEngine engine) {
    attachedEngine = engine;
  }

  public void detachFromFlutterEngine() {
    attachedEngine = null;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (attachedEngine != null) {
      attachedEngine.getDartExecutor().send("flutter/pointer", new MethodCall(
          MotionEvent.actionToString(event.getActionMasked()), Arrays.asList(event.getX(), event.getY())), null);
    }
    return true;
  }

  public FlutterEngine getAttachedFlutterEngine() {
    return attachedEngine;
  }
}
