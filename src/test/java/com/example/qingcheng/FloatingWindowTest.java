/*
 * Runs the floating-window service end to end, driven over the "com.app/floating_window" method
 * channel. Each test starts MainActivity through Host and asks for the window with "start". Host
 * then starts the service the app requested, and the test sends calls and touches. It checks the
 * window's layout params, views read by reflection, saved preferences and the messages sent back
 * on the callback channel. The numbers assume a 1080 x 2340 px screen at 3 px per dp, and
 * positions are in px. After each test, stopService destroys any service still running.
 */
package com.example.qingcheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.example.qingcheng.DartSide.args;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Outline;
import android.graphics.RectF;
import android.graphics.drawable.Icon;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import dev.isar.isar_plus_flutter_libs.IsarPlusFlutterLibsPlugin;
import io.flutter.embedding.android.FlutterView;
import io.flutter.embedding.engine.FlutterEngine;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class FloatingWindowTest {
  /**
   * The calls go to this channel; native code reports back on "com.app/floating_window_callback".
   */
  private static final String CHANNEL = "com.app/floating_window";
  private Host host;

  @Before
  public void startApp() {
    host = new Host();
  }

  @After
  public void stopService() {
    // host.service is null when no service started, or when Host.idle already destroyed one that
    // stopped itself.
    if (host.service != null) {
      host.service.destroy();
    }
  }

  /**
   * "start" only asks for the service. startRequestedService asserts that one was asked for and
   * starts it, and 100 ms of idle lets the window attach and report ready.
   */
  private void openWindow(Object args) {
    host.dart.call(CHANNEL, "start", args);
    assertTrue(host.startRequestedService());
    host.idle(100);
  }

  /**
   * The last window added is the floating one; when only one remains, it is the activity's.
   */
  private WindowManager.LayoutParams window() {
    List<View> windows = Host.windows();
    return Host.params(windows.get(windows.size() - 1));
  }

  private void assertRect(int x, int y, int width, int height) {
    WindowManager.LayoutParams params = window();
    assertEquals(Arrays.asList(x, y, width, height),
        Arrays.asList(params.x, params.y, params.width, params.height));
  }

  /**
   * Reads a field declared on the owner's own runtime class, private ones included.
   */
  private static Object field(Object owner, String name) throws Exception {
    Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }

  private static FloatingWindowServiceV8 service() {
    return FloatingWindowServiceV8.Companion.getInstance();
  }

  @Test
  public void appStartRegistersPluginsAndHandsOnTheEngine() {
    // The engine MainActivity built is held on the service's companion for the service to attach
    // to.
    FlutterEngine engine = FloatingWindowServiceV8.Companion.getFlutterEngine();
    assertNotNull(engine);
    assertTrue(engine.getPlugins().has(IsarPlusFlutterLibsPlugin.class));
    assertEquals(args("isRunning", false, "isWindowAttached", false, "isWindowReady", false),
        host.dart.call(CHANNEL, "status", null).value);
    // Calls that need the service answer an error while none runs.
    assertEquals("NO_FLOATING_WINDOW", host.dart.call(CHANNEL, "moveWindowBy", args("dx", 5, "dy", 5)).error);
  }

  @Test
  public void openingTheWindowAttachesFlutterAndGoesForeground() throws Exception {
    openWindow(args("windowWidth", 600, "windowHeight", 338));
    // Default place: the right edge less 8 dp, 10 dp below the 24 dp status bar.
    assertRect(1080 - 600 - 24, 72 + 30, 600, 338);
    // A prefix match, because more arguments follow the height.
    assertTrue(host.dart.got("com.app/floating_window_callback onFloatingWindowReady {width=600.0, height=338.0"));
    assertEquals(args("isRunning", true, "isWindowAttached", true, "isWindowReady", true),
        host.dart.call(CHANNEL, "status", null).value);
    // The window's FlutterView uses MainActivity's engine, not a second one.
    FlutterView flutterView = (FlutterView) field(service(), "flutterView");
    assertSame(FloatingWindowServiceV8.Companion.getFlutterEngine(), flutterView.getAttachedFlutterEngine());
    // The foreground notification's small icon resolves to the launcher mipmap, and its drawable
    // loads.
    Icon icon = shadowOf(service()).getLastForegroundNotification().getSmallIcon();
    assertEquals("com.example.qingcheng:mipmap/ic_launcher",
        Host.context().getResources().getResourceName(icon.getResId()));
    assertNotNull(icon.loadDrawable(Host.context()));
    // A wake lock is held while the window is open.
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    assertTrue(host.dart.got("flutter/lifecycle AppLifecycleState.resumed"));
  }

  @Test
  public void windowSizeComesFromSavedRectThenExtrasThenDefault() {
    openWindow(null);
    // 54% of the 1080 px screen, 16:9.
    assertEquals(583, window().width);
    // The 583.2 px width truncates to 583, and 583 x 9 / 16 = 327.9 truncates to 327.
    assertEquals(327, window().height);
    // Shutting down saves the rect, so the reopen below keeps the saved 583 px width over the 900
    // px in the extras.
    host.dart.call(CHANNEL, "shutdownForRestore", null);
    host.idle(0);
    openWindow(args("windowWidth", 900, "windowHeight", 500));
    assertEquals(583, window().width);
  }

  @Test
  public void dartResizesAndMovesTheWindowClampedThrottledAndSaved() {
    openWindow(args("windowWidth", 600, "windowHeight", 338));
    // updateWindowRect applies at once, and the new size is reported in doubles.
    host.dart.call(CHANNEL, "updateWindowRect", args("x", 20, "y", 300, "width", 640, "height", 360));
    assertRect(20, 300, 640, 360);
    assertTrue(host.dart.got("com.app/floating_window_callback onWindowSizeChanged {width=640.0, height=360.0}"));
    // Sent together, each call starts from the queued rect: one apply holds the resize and both moves.
    host.dart.received.clear();
    host.dart.post(CHANNEL, "updateWindowSize", args("width", 700, "height", 400));
    host.dart.post(CHANNEL, "moveWindowBy", args("dx", 30, "dy", 40));
    host.dart.post(CHANNEL, "moveWindowBy", args("dx", 10, "dy", 10));
    host.idle(0);
    // x goes from 20 by 30 + 10 to 60, and y from 300 by 40 + 10 to 350. The moves leave the size
    // alone, so only one size change is sent.
    assertRect(60, 350, 700, 400);
    assertEquals(Arrays.asList("com.app/floating_window_callback onWindowSizeChanged {width=700.0, height=400.0}"),
        host.dart.received);
    host.dart.call(CHANNEL, "updateWindowSize", args("width", 5000, "height", 10));
    // 20 ms gives the throttled apply time to come due.
    host.idle(20);
    // Width clamps to the screen (x to 0), height to the 68 dp minimum; the size change is still sent.
    assertRect(0, 350, 1080, 204);
    assertTrue(host.dart.got("com.app/floating_window_callback onWindowSizeChanged {width=1080.0, height=204.0}"));
    host.dart.call(CHANNEL, "moveWindowBy", args("dx", -100, "dy", 99999));
    host.idle(20);
    // y clamps to 2340 - 204 = 2136, putting the bottom edge on the screen's bottom; x clamps to
    // 0.
    assertRect(0, 2340 - 204, 1080, 204);
    // The rect is stored in these preferences as it changes, not only at shutdown.
    SharedPreferences prefs = Host.context().getSharedPreferences("floating_window_v8_store", Context.MODE_PRIVATE);
    assertEquals(2340 - 204, prefs.getInt("window_y", -1));
    assertEquals(1080, prefs.getInt("window_width", -1));
  }

  @Test
  public void dragMovesTheWindowFromWhereTheSlopWasCrossed() {
    openWindow(args("windowWidth", 600, "windowHeight", 338));
    host.dart.call(CHANNEL, "updateWindowRect", args("x", 50, "y", 340, "width", 640, "height", 360));
    host.touch("down", 300, 500);
    host.touch("move", 340, 540);
    host.touch("move", 400, 600);
    host.touch("up", 400, 600);
    // The first move of 40 px crossed the slop at (340, 540), so only the remaining 60 px moved
    // the window: 50 + 60 = 110 and 340 + 60 = 400.
    assertRect(110, 400, 640, 360);
    // Flutter saw the down, then lost the gesture to the window.
    assertTrue(host.dart.got("flutter/pointer ACTION_DOWN"));
    // Flutter is sent a cancel once the window takes over the drag.
    assertTrue(host.dart.got("flutter/pointer ACTION_CANCEL"));
  }

  @Test
  public void pinchScalesKeepingTheAspectRatio() {
    openWindow(args("windowWidth", 600, "windowHeight", 338));
    host.dart.call(CHANNEL, "updateWindowRect", args("x", 100, "y", 400, "width", 600, "height", 300));
    host.touch("down", 300, 550);
    host.touch("pointer-down", 300, 550, 500, 550);
    host.touch("move", 250, 550, 550, 550);
    host.touch("pointer-up", 250, 550, 550, 550);
    // 200 px apart became 300: 1.5x around the pinch midpoint, x clamped to the screen.
    assertRect(0, 325, 900, 450);
    assertTrue(host.dart.got("com.app/floating_window_callback onWindowSizeChanged {width=900.0, height=450.0}"));
  }

  @Test
  public void cornerHandleResizesWhileControlsShow() {
    openWindow(args("windowWidth", 600, "windowHeight", 338));
    host.dart.call(CHANNEL, "updateWindowRect", args("x", 50, "y", 340, "width", 640, "height", 360));
    // Showing the controls enables the corner handle.
    host.dart.call(CHANNEL, "updateState", args("controlsVisible", true));
    // This is 20 px in from the window's bottom-right corner at (690, 700).
    host.touch("down", 50 + 620, 340 + 340);
    host.touch("move", 50 + 660, 340 + 370);
    host.touch("up", 50 + 660, 340 + 370);
    // The position stays put and the 40 x 30 drag adds straight to the size, so the handle does
    // not keep 16:9.
    assertRect(50, 340, 680, 390);
  }

  @Test
  public void pausedModePassesTouchesToFlutter() {
    openWindow(args("windowWidth", 600, "windowHeight", 338));
    host.dart.call(CHANNEL, "updateWindowRect", args("x", 50, "y", 340, "width", 640, "height", 360));
    host.dart.call(CHANNEL, "updateState", args("pausedMode", true));
    // Inside the progress bar strip at the bottom.
    host.touch("down", 370, 640);
    host.touch("move", 470, 690);
    host.touch("up", 470, 690);
    // In paused mode the window did not move, although the finger went 100 px right and 50 px
    // down.
    assertRect(50, 340, 640, 360);
    assertTrue(host.dart.got("flutter/pointer ACTION_MOVE"));
    assertTrue(host.dart.got("flutter/pointer ACTION_UP"));
  }

  @Test
  public void cornerRadiusAndResumeFromDart() throws Exception {
    openWindow(args("windowWidth", 600, "windowHeight", 360));
    View container = (View) field(service(), "rootContainer");
    Outline outline = new Outline();
    container.getOutlineProvider().getOutline(container, outline);
    // Fallback: 4% of the 120 dp short side is raised to 6 dp (18 px).
    assertEquals(18f, outline.getRadius(), 0.01f);
    host.dart.call(CHANNEL, "updateWindowCornerRadiusDp", args("radiusDp", 8));
    container.getOutlineProvider().getOutline(container, outline);
    // 8 dp at 3 px per dp gives 24 px, applied at once.
    assertEquals(24f, outline.getRadius(), 0.01f);
    host.dart.received.clear();
    // The received list was cleared first, so the resumed state seen here comes from this call.
    host.dart.call(CHANNEL, "resumeFlutterForFloatingWindow", args("reason", "test"));
    assertTrue(host.dart.got("flutter/lifecycle AppLifecycleState.resumed"));
  }

  @Test
  @SuppressWarnings("unchecked")
  public void danmakuOverlayFollowsDart() throws Exception {
    openWindow(args("windowWidth", 600, "windowHeight", 338));
    NativeDanmakuView danmaku = (NativeDanmakuView) field(service(), "danmakuView");
    // Holds the live list, so later assertions see changes without reading the field again.
    List<NativeDanmakuView.DanmakuItem> active = (List<NativeDanmakuView.DanmakuItem>) field(danmaku, "activeDanmakus");
    host.dart.call(CHANNEL, "addDanmaku", args("text", "hello", "color", 0xFFFF0000));
    host.dart.call(CHANNEL, "addDanmakuBatch", args("items", Arrays.asList(
        args("text", "one"), args("text", " "), args("text", "two", "color", 0xFF00FF00))));
    // The blank " " item is dropped: one single item plus two of the three in the batch.
    assertEquals(3, active.size());
    assertEquals(0xFFFF0000, active.get(0).getColor());
    host.dart.call(CHANNEL, "pauseDanmaku", null);
    assertTrue((Boolean) field(danmaku, "isPaused"));
    host.dart.call(CHANNEL, "resumeDanmaku", null);
    assertFalse((Boolean) field(danmaku, "isPaused"));
    host.dart.call(CHANNEL, "clearDanmaku", null);
    assertEquals(0, active.size());

    host.dart.call(CHANNEL, "updateDanmakuOption", args("lineHeight", 2, "strokeWidth", 1, "massiveMode", false, "area", 0.5));
    // A stroke width of 1 dp becomes 3 px.
    assertEquals(3f, (Float) field(danmaku, "strokeWidthPx"), 0.01f);
    // Half of 338 px holds two 84 px tracks (2 x the 42 px font); without massive mode the rest drop.
    for (int i = 0; i < 10; i++) {
      host.dart.call(CHANNEL, "addDanmaku", args("text", "item" + i));
    }
    assertEquals(2, active.size());
    // The y values are 42 and 42 + 84, one per track.
    assertEquals(Arrays.asList(42f, 126f), Arrays.asList(active.get(0).getY(), active.get(1).getY()));

    host.dart.call(CHANNEL, "setDanmakuVisible", args("visible", false));
    assertEquals(View.INVISIBLE, danmaku.getVisibility());
    // Hiding the overlay also clears the active items.
    assertEquals(0, active.size());
    host.dart.call(CHANNEL, "addDanmaku", args("text", "hidden"));
    // Items added while hidden are ignored.
    assertEquals(0, active.size());

    List<RectF> masks = (List<RectF>) field(danmaku, "maskRects");
    assertTrue(masks.isEmpty());
    host.dart.call(CHANNEL, "updateWindowRect", args("x", 0, "y", 0, "width", 1080, "height", 900));
    host.dart.call(CHANNEL, "updateState", args("panelOpen", true));
    // The centred panel: 82% x 74% of 1080 x 900, within 210..360 dp by 180..400 dp.
    RectF mask = masks.get(0);
    // 82% of 1080 is 885.6 px (295.2 dp) and 74% of 900 is 666 px (222 dp), both within range.
    // Centring gives left (1080 - 885.6) / 2 = 97.2 and top (900 - 666) / 2 = 117.
    assertEquals(97.2f, mask.left, 0.01f);
    assertEquals(117f, mask.top, 0.01f);
    assertEquals(982.8f, mask.right, 0.01f);
    assertEquals(783f, mask.bottom, 0.01f);
    host.dart.call(CHANNEL, "updateState", args("panelOpen", false));
    assertTrue(masks.isEmpty());
  }

  @Test
  public void screenOffIsReportedToDart() {
    openWindow(null);
    host.screenOff();
    // Host.screenOff sends the system's screen-off broadcast.
    assertTrue(host.dart.got("com.app/floating_window_callback onFloatingScreenOff {reason=screen_off}"));
  }

  @Test
  public void shutdownForRestoreSavesTheRectAndRemovesEverything() {
    openWindow(args("windowWidth", 600, "windowHeight", 338));
    host.dart.call(CHANNEL, "updateWindowRect", args("x", 10, "y", 20, "width", 640, "height", 360));
    FloatingWindowServiceV8 service = service();
    DartSide.Reply reply = host.dart.call(CHANNEL, "shutdownForRestore", null);
    // The reply, the foreground stop and the wake-lock release all come before any idle.
    assertTrue(reply.answered);
    assertTrue(shadowOf(service).isForegroundStopped());
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    host.idle(0);
    // After idle the service has stopped itself, and Host destroyed it.
    assertNull(host.service);
    // Only the activity's window remains.
    assertEquals(1, Host.windows().size());
    assertEquals(args("isRunning", false, "isWindowAttached", false, "isWindowReady", false),
        host.dart.call(CHANNEL, "status", null).value);
    SharedPreferences prefs = Host.context().getSharedPreferences("floating_window_v8_store", Context.MODE_PRIVATE);
    assertEquals(Arrays.asList(10, 20, 640, 360), Arrays.asList(prefs.getInt("window_x", -1),
        prefs.getInt("window_y", -1), prefs.getInt("window_width", -1), prefs.getInt("window_height", -1)));
  }

  @Test
  public void destroyingTheServiceRemovesTheWindow() {
    openWindow(null);
    host.service.destroy();
    // Cleared so stopService does not destroy the service a second time.
    host.service = null;
    assertEquals(1, Host.windows().size());
    assertFalse(FloatingWindowServiceV8.Companion.isRunning());
    assertNull(service());
  }

  @Test
  public void withoutAnEngineTheServiceStopsItself() {
    // With no engine, the service is still requested and started, then stops itself without adding
    // a window.
    FloatingWindowServiceV8.Companion.setFlutterEngine(null);
    openWindow(null);
    assertNull(host.service);
    assertEquals(1, Host.windows().size());
  }
}
