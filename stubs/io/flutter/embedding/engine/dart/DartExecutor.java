// Stands in for the Flutter engine's DartExecutor. It is the native side's messenger; getDartSide()
// is the hook that plays the Dart side: its sends reach the native handlers, and what native code
// sends reaches the Dart side's handler for that channel, else its receiver.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
  /** Takes every call that native code sends on a channel the Dart side has no handler for. */
  public interface DartReceiver {
    void onCall(String channel, MethodCall call, MethodChannel.Result result);
  }

  private static final MethodChannel.Result NO_REPLY = new MethodChannel.Result() {
    @Override public void success(Object result) {}
    @Override public void error(String errorCode, String errorMessage, Object errorDetails) {}
    @Override public void notImplemented() {}
  };

  private final Map<String, MethodChannel.MethodCallHandler> nativeHandlers = new HashMap<>();
  private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new HashMap<>();
  private DartReceiver dartReceiver;
  private final BinaryMessenger dartSide = new BinaryMessenger() {
    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
      deliver(nativeHandlers.get(channel), null, channel, call, result);
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
      put(dartHandlers, channel, handler);
    }
  };

  public BinaryMessenger getBinaryMessenger() {
    return this;
  }

  public BinaryMessenger getDartSide() {
    return dartSide;
  }

  public void setDartReceiver(DartReceiver receiver) {
    dartReceiver = receiver;
  }

  @Override
  public void send(String channel, MethodCall call, MethodChannel.Result result) {
    deliver(dartHandlers.get(channel), dartReceiver, channel, call, result);
  }

  @Override
  public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
    put(nativeHandlers, channel, handler);
  }

  private static void deliver(MethodChannel.MethodCallHandler handler, DartReceiver receiver,
      String channel, MethodCall call, MethodChannel.Result result) {
    MethodChannel.Result reply = result == null ? NO_REPLY : result;
    if (handler != null) {
      handler.onMethodCall(call, reply);
    } else if (receiver != null) {
      receiver.onCall(channel, call, reply);
    } else {
      reply.notImplemented();
    }
  }

  private static void put(Map<String, MethodChannel.MethodCallHandler> handlers, String channel,
      MethodChannel.MethodCallHandler handler) {
    if (handler == null) {
      handlers.remove(channel);
    } else {
      handlers.put(channel, handler);
    }
  }
}
