package io.flutter.plugins.videoplayer;

import io.flutter.plugin.common.EventChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * An event sink that keeps events while no listener is set and delivers them, in order, once one
 * is.
 */
final class QueuingDataEventSink implements EventChannel.EventSink {
  private final List<Object> queue = new ArrayList<>();
  private EventChannel.EventSink delegate;

  void setDelegate(EventChannel.EventSink delegate) {
    this.delegate = delegate;
    flush();
  }

  @Override
  public void success(Object event) {
    queue.add(event);
    flush();
  }

  private void flush() {
    if (delegate == null) {
      return;
    }
    for (Object event : queue) {
      delegate.success(event);
    }
    queue.clear();
  }
}
