// Stands in for the Flutter engine: carries Java objects between the native side and the Dart side,
// with no message encoding.
package io.flutter.plugin.common;

public interface BinaryMessenger {
  /** Delivers the call to the other side's handler for the channel; result gets its answer. */
  void send(String channel, MethodCall call, MethodChannel.Result result);

  /** Sets, or with null removes, this side's handler for the channel. */
  void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
