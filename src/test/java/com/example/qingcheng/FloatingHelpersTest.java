/*
 * Tests the floating-window helpers on their own, without the service: the throttling scheduler,
 * the gesture state machine, the bridge that forwards actions to Dart, and the per-second
 * performance counters. Time moves only through advance, which runs the main looper's simulated
 * clock forward and runs whatever becomes due.
 */
package com.example.qingcheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FloatingHelpersTest {
  private static void advance(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  @Test
  public void schedulerAppliesAtMostOncePerIntervalKeepingTheLatestRect() {
    List<FloatingWindowRect> applied = new ArrayList<>();
    FloatingPerfStats stats = new FloatingPerfStats("test", null);
    FloatingWindowScheduler scheduler = new FloatingWindowScheduler(
        new Handler(Looper.getMainLooper()), 16, stats, rect -> { applied.add(rect); return kotlin.Unit.INSTANCE; });
    // Starting 100 ms in, the first submit finds no recent apply and goes through at once.
    advance(100);
    FloatingWindowRect first = new FloatingWindowRect(0, 0, 100, 100);
    FloatingWindowRect second = new FloatingWindowRect(1, 1, 100, 100);
    FloatingWindowRect third = new FloatingWindowRect(2, 2, 100, 100);
    scheduler.submit(first, false);
    scheduler.submit(second, false);
    scheduler.submit(third, false);
    // The second and third submits fall inside the 16 ms interval. They are counted as two skips,
    // and only the latest, third, is kept.
    assertEquals(List.of(first), applied);
    assertEquals(2, stats.getLayoutSkipCount());
    advance(16);
    // Once the interval passes, the kept rect applies, and second is never applied.
    assertEquals(List.of(first, third), applied);

    // A forced rect applies at once and drops the queued one.
    scheduler.submit(second, false);
    FloatingWindowRect forced = new FloatingWindowRect(9, 9, 100, 100);
    scheduler.submit(forced, true);
    advance(100);
    // After 100 ms only forced was added, so the queued second was dropped.
    assertEquals(List.of(first, third, forced), applied);
  }

  @Test
  public void stateMachineFollowsTheGesture() {
    FloatingWindowStateMachine machine = new FloatingWindowStateMachine();
    assertEquals(FloatingInteractionState.IDLE, machine.getState());
    machine.onDragStart();
    assertEquals(FloatingInteractionState.DRAGGING, machine.getState());
    machine.onScaleStart();
    assertEquals(FloatingInteractionState.SCALING, machine.getState());
    machine.onGestureEnd();
    assertEquals(FloatingInteractionState.SETTLING, machine.getState());
    machine.onSettled();
    assertEquals(FloatingInteractionState.IDLE, machine.getState());
  }

  @Test
  public void bridgeSendsTheActionWithItsDataToDart() {
    FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
    DartSide dart = new DartSide(engine);
    FloatingWindowBridge bridge = new FloatingWindowBridge(
        new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "com.app/floating_window_callback"));
    // With null data the bridge still sends the action under the "action" key.
    bridge.onAction("close", null);
    bridge.onAction("close", Map.<String, Object>of("action", "restore", "x", 1));
    assertEquals("com.app/floating_window_callback onFloatingAction {action=close}", dart.received.get(0));
    // When the data has its own action entry, Dart receives the data's value, restore, not the
    // argument close.
    assertTrue(dart.received.get(1).contains("action=restore"));
  }

  @Test
  public void perfStatsFlushOncePerSecondThenReset() {
    List<Map<String, ?>> snapshots = new ArrayList<>();
    FloatingPerfStats stats = new FloatingPerfStats("test", snapshot -> {
      snapshots.add(snapshot);
      return kotlin.Unit.INSTANCE;
    });
    // The stats begin counting at 100 ms.
    advance(100);
    stats.onScaleMove();
    stats.onLayoutRequest();
    advance(999);
    stats.onLayoutApply();
    // At 1099 ms, 999 ms after the first counted event, nothing has flushed yet.
    assertTrue(snapshots.isEmpty());
    advance(1);
    stats.onLayoutSkip();
    // The skip at 1100 ms triggers the flush, and that skip is counted in the snapshot.
    assertEquals(1, snapshots.size());
    assertEquals(1, snapshots.get(0).get("scaleMove"));
    assertEquals(1, snapshots.get(0).get("layoutSkip"));
    // Counters reset after a flush, so the apply counted at 1099 ms no longer shows.
    assertEquals(0, stats.getLayoutApplyCount());
    // flushNow sends at once, with the given entries added to the snapshot.
    stats.flushNow(Collections.singletonMap("ts", 7));
    assertEquals(7, snapshots.get(1).get("ts"));
  }
}
