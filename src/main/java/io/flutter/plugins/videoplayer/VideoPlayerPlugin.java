/*
 * Registers on CHANNEL_NAME and creates AdvancedVideoPlayerChannel with the same player map.
 * "create", "preload" and "cancelPreload" need no player; every other method first looks up
 * "playerId". Detach drops the handler, disposes every player, empties the map and cancels the
 * active preload. Any RuntimeException in a call becomes a "video_player_error" reply.
 */
package io.flutter.plugins.videoplayer;

import android.content.Context;
import android.util.LongSparseArray;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * The video player plugin: creates and drives players on "io.flutter.plugins.videoplayer", answers
 * their advanced queries on the exo_plus channel, and preloads URLs to the disk cache.
 */
public final class VideoPlayerPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
  private static final String CHANNEL_NAME = "io.flutter.plugins.videoplayer";

  /**
   * Passed to AdvancedVideoPlayerChannel at attach, and filled and emptied only here.
   */
  private final LongSparseArray<VideoPlayer> videoPlayers = new LongSparseArray<>();
  private FlutterPluginBinding binding;
  private MethodChannel channel;
  private AdvancedVideoPlayerChannel advancedChannel;
  /**
   * Ids start at 1 and only grow, so a disposed id is never handed out again by this instance.
   */
  private long nextPlayerId = 1;

  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {
    this.binding = binding;
    advancedChannel = new AdvancedVideoPlayerChannel(
        binding.getApplicationContext(), binding.getBinaryMessenger(), videoPlayers);
    channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL_NAME);
    channel.setMethodCallHandler(this);
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    // The handler is dropped first, so no call arrives while the players are being released.
    channel.setMethodCallHandler(null);
    advancedChannel.dispose();
    for (int i = 0; i < videoPlayers.size(); i++) {
      videoPlayers.valueAt(i).dispose();
    }
    videoPlayers.clear();
    VideoPreloader.cancelActive();
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    try {
      Context context = binding.getApplicationContext();
      switch (call.method) {
        case "create":
          // The id is taken before construction. If the constructor throws, that id is skipped and
          // the caller gets an error reply.
          long playerId = nextPlayerId++;
          Map<String, String> headers = call.argument("httpHeaders");
          videoPlayers.put(playerId, new VideoPlayer(context, call.argument("uri"), headers,
              call.argument("userAgent"),
              ExoSubtitleEventCallbacks.bindTo(binding.getBinaryMessenger(), Long.toString(playerId))));
          result.success(playerId);
          return;
        case "preload":
          String url = call.argument("url");
          // A DASH manifest is preloaded through the session writer, which needs its MediaItem.
          MediaItem dashItem = PlaybackSessionDiskWriter.isDashUrl(url)
              ? new MediaItem.Builder().setUri(url).setMimeType(MimeTypes.APPLICATION_MPD).build()
              : null;
          // Non-DASH URLs use the four-argument constructor. DASH URLs pass an explicit MPD MIME
          // type, because the extension alone may not mark them.
          VideoPreloader preloader = dashItem == null
              ? new VideoPreloader(context, url, call.argument("httpHeaders"), call.argument("userAgent"))
              : new VideoPreloader(context, url, call.argument("httpHeaders"), call.argument("userAgent"),
                  false, dashItem);
          preloader.start();
          result.success(null);
          return;
        case "cancelPreload":
          VideoPreloader.cancelActive();
          result.success(null);
          return;
        default:
          break;
      }
      // A missing playerId throws here and is answered by the catch below as "video_player_error".
      long id = ((Number) call.argument("playerId")).longValue();
      VideoPlayer player = videoPlayers.get(id);
      if (player == null) {
        result.error("video_player_error", "No player found with playerId <" + id + ">.", null);
        return;
      }
      switch (call.method) {
        case "play":
          player.play();
          break;
        case "pause":
          player.pause();
          break;
        case "seekTo":
          player.seekTo(((Number) call.argument("position")).longValue());
          break;
        case "position":
          Map<String, Object> position = new HashMap<>();
          position.put("position", player.getPosition());
          position.put("buffered", player.getBufferedPosition());
          result.success(position);
          return;
        case "dispose":
          // Removed before dispose, so the id is gone from the map even if dispose throws.
          videoPlayers.remove(id);
          player.dispose();
          break;
        default:
          result.notImplemented();
          return;
      }
      result.success(null);
    } catch (RuntimeException e) {
      result.error("video_player_error", e.getMessage(), null);
    }
  }
}
