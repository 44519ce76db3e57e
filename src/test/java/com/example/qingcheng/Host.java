package com.example.qingcheng;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import io.flutter.embedding.engine.FlutterEngine;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Does the Android host's part around the app: starts MainActivity, starts the service it asks for, delivers touches and broadcasts. */
final class Host {
  final ActivityController<MainActivity> activity;
  final DartSide dart;
  ServiceController<FloatingWindowServiceV8> service;
  private final Set<View> surfaced = new HashSet<>();
  private long downTime;

  Host(Consumer<String> onReceived) {
    // The resumed activity's window has focus, as on a device.
    activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
    dart = new DartSide(FloatingWindowServiceV8.Companion.getFlutterEngine(), onReceived);
  }

  Host() {
    this(line -> {});
  }

  FlutterEngine engine() {
    return dart.engine;
  }

  /** A view's class, with what it holds: its children, or its text. */
  static String describe(View view) {
    String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
    StringBuilder children = new StringBuilder();
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        children.append(i == 0 ? " [" : ", ").append(describe(((ViewGroup) view).getChildAt(i)));
      }
      children.append(children.length() > 0 ? "]" : " []");
    }
    return view.getClass().getSimpleName() + text + children;
  }

  static Context context() {
    return RuntimeEnvironment.getApplication();
  }

  /** Creates and starts the service that the app asked to start; false when it asked for none. */
  boolean startRequestedService() {
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    if (intent == null) {
      return false;
    }
    service = Robolectric.buildService(FloatingWindowServiceV8.class, intent).create().startCommand(0, 1);
    idle(0);
    return true;
  }

  /**
   * Runs due main-looper work and a draw pass over the added windows (a first draw gives each
   * TextureView its surface); destroys the service once it has stopped itself, as the system does.
   */
  void idle(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    for (View window : windows()) {
      window.getViewTreeObserver().dispatchOnDraw();
      giveSurfaces(window);
    }
    if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
      service.destroy();
      service = null;
    }
  }

  /**
   * Lets simulated time pass in 10 ms steps until done, giving the loading threads at least as
   * much real time, as a slow machine needs.
   */
  void runUntil(long maxMs, BooleanSupplier done) throws InterruptedException {
    for (long t = 0; t < maxMs && !done.getAsBoolean(); t += 10) {
      Thread.sleep(10);
      idle(10);
    }
  }

  private void giveSurfaces(View view) {
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        giveSurfaces(((ViewGroup) view).getChildAt(i));
      }
    }
    if (view instanceof TextureView && surfaced.add(view)) {
      TextureView.SurfaceTextureListener listener = ((TextureView) view).getSurfaceTextureListener();
      if (listener != null) {
        listener.onSurfaceTextureAvailable(new SurfaceTexture(false), view.getWidth(), view.getHeight());
      }
    }
  }

  static List<View> windows() {
    WindowManager windowManager = (WindowManager) context().getSystemService(Context.WINDOW_SERVICE);
    return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
  }

  static WindowManager.LayoutParams params(View window) {
    return (WindowManager.LayoutParams) window.getLayoutParams();
  }

  /** Touches the last window added, at screen coordinates: each pair of values is one pointer. */
  void touch(String action, float... xy) {
    List<View> windows = windows();
    View window = windows.get(windows.size() - 1);
    WindowManager.LayoutParams params = params(window);
    int count = xy.length / 2;
    MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
    for (int i = 0; i < count; i++) {
      properties[i] = new MotionEvent.PointerProperties();
      properties[i].id = i;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = xy[2 * i];
      coords[i].y = xy[2 * i + 1];
    }
    int pointerUpDown = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    int code;
    switch (action) {
      case "down": code = MotionEvent.ACTION_DOWN; downTime = SystemClock.uptimeMillis(); break;
      case "move": code = MotionEvent.ACTION_MOVE; break;
      case "up": code = MotionEvent.ACTION_UP; break;
      case "pointer-down": code = MotionEvent.ACTION_POINTER_DOWN | pointerUpDown; break;
      case "pointer-up": code = MotionEvent.ACTION_POINTER_UP | pointerUpDown; break;
      default: throw new IllegalArgumentException("touch action " + action);
    }
    MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), code, count,
        properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    event.offsetLocation(-params.x, -params.y);
    window.dispatchTouchEvent(event);
    event.recycle();
    idle(0);
  }

  void screenOff() {
    context().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
    idle(0);
  }
}
