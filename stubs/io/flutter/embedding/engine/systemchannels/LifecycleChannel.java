// Stands in for the Flutter engine's LifecycleChannel: sends the app's lifecycle state to the Dart
// side on "flutter/lifecycle".
package io.flutter.embedding.engine.systemchannels;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

public class LifecycleChannel {
  private final DartExecutor dartExecutor;

  public LifecycleChannel(DartExecutor dartExecutor) {
    this.dartExecutor = dartExecutor;
  }

  public void appIsResumed() {
    dartExecutor.send("flutter/lifecycle", new MethodCall("AppLifecycleState.resumed", null), null);
  }

  public void appIsPaused() {
    dartExecutor.send("flutter/lifecycle", new MethodCall("AppLifecycleState.paused", null), null);
  }
}
