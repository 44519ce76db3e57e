// Stands in for the Flutter engine's EventChannel. The Dart side listens with a "listen" call on the
// channel and cancels with "cancel"; each event reaches it as an "event" call on the same channel.
package io.flutter.plugin.common;

public final class EventChannel {
  private final BinaryMessenger messenger;
  private final String name;

  public EventChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setStreamHandler(StreamHandler handler) {
    if (handler == null) {
      messenger.setMessageHandler(name, null);
      return;
    }
    EventSink sink = event -> messenger.send(name, new MethodCall("event", event), null);
    messenger.setMessageHandler(name, (call, result) -> {
      if ("listen".equals(call.method)) {
        handler.onListen(call.arguments, sink);
      } else if ("cancel".equals(call.method)) {
        handler.onCancel(call.arguments);
      } else {
        result.notImplemented();
        return;
      }
      result.success(null);
    });
  }

  public interface StreamHandler {
    void onListen(Object arguments, EventSink events);

    void onCancel(Object arguments);
  }

  public interface EventSink {
    void success(Object event);
  }
}
