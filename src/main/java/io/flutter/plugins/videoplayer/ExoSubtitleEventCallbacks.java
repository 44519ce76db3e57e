/*
 * Forwards subtitle cues to Dart over an event channel that is named per player with a suffix.
 * bindTo points the QueuingDataEventSink at the listener when one subscribes and clears it on
 * cancel. Each onSubtitleCues call wraps the cue list in a map under the key "cues" and sends it
 * through that sink.
 */
package io.flutter.plugins.videoplayer;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ExoSubtitleEventCallbacks implements VideoPlayer.SubtitleCueCallbacks {
  private static final String CHANNEL_NAME = "io.flutter.plugins.videoplayer/exo_plus/subtitleEvents";

  private final QueuingDataEventSink eventSink;

  static ExoSubtitleEventCallbacks bindTo(BinaryMessenger messenger, String channelSuffix) {
    final QueuingDataEventSink eventSink = new QueuingDataEventSink();
    final EventChannel eventChannel =
        new EventChannel(messenger, CHANNEL_NAME + "_" + channelSuffix);
    eventChannel.setStreamHandler(
        new EventChannel.StreamHandler() {
          @Override
          public void onListen(Object arguments, EventChannel.EventSink events) {
            eventSink.setDelegate(events);
          }

          @Override
          public void onCancel(Object arguments) {
            eventSink.setDelegate(null);
          }
        });
    return new ExoSubtitleEventCallbacks(eventSink);
  }

  private ExoSubtitleEventCallbacks(QueuingDataEventSink eventSink) {
    this.eventSink = eventSink;
  }

  @Override
  public void onSubtitleCues(List<Map<String, Object>> cues) {
    Map<String, Object> event = new HashMap<>();
    event.put("cues", cues);
    eventSink.success(event);
  }
}
