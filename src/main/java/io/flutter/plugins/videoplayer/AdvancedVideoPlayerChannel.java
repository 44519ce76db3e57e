/*
 * Answers calls on a fixed Flutter method channel. Most calls look up a VideoPlayer by playerId in
 * a map shared with the caller and forward the request to it. One method skips the lookup and
 * reads a local file's first video track directly. The constructor installs this object as the
 * handler and dispose removes it. The caller owns and fills the player map, so a call for a player
 * not yet added fails. Every failure inside a call, bad arguments included, comes back as one
 * error code carrying the exception message instead of propagating.
 */
package io.flutter.plugins.videoplayer;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.LongSparseArray;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.IOException;
import java.util.Map;

final class AdvancedVideoPlayerChannel implements MethodChannel.MethodCallHandler {
  private static final String CHANNEL_NAME = "io.flutter.plugins.videoplayer/exo_plus";

  private final MethodChannel channel;
  private final Context applicationContext;
  /**
   * Shared with the caller and read by playerId on every call; nothing here adds or removes
   * entries.
   */
  private final LongSparseArray<VideoPlayer> videoPlayers;

  AdvancedVideoPlayerChannel(
      Context applicationContext,
      BinaryMessenger binaryMessenger,
      LongSparseArray<VideoPlayer> videoPlayers) {
    this.applicationContext = applicationContext;
    this.videoPlayers = videoPlayers;
    channel = new MethodChannel(binaryMessenger, CHANNEL_NAME);
    channel.setMethodCallHandler(this);
  }

  void dispose() {
    channel.setMethodCallHandler(null);
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    try {
      // A null payload throws on the first get and a non-map payload throws on this cast, and the
      // catch below turns either into an error result.
      Map<?, ?> args = (Map<?, ?>) call.arguments();
      // This method is handled before the playerId lookup because it needs no player. A missing
      // filePath becomes an empty path, which is not a regular file, so the result is an empty
      // string.
      if ("probeLocalMediaFormat".equals(call.method)) {
        result.success(probeLocalMediaFormat(parseString(args.get("filePath"))));
        return;
      }
      // A missing playerId throws, and any Number is accepted, e.g. an Integer 3 becomes 3L.
      long playerId = ((Number) args.get("playerId")).longValue();
      VideoPlayer player = getPlayer(playerId);

      switch (call.method) {
        case "getTextTracks":
          result.success(player.getTextTracks());
          break;
        case "selectTextTrack":
          player.selectTextTrack(parseTrackId(args.get("trackId")));
          result.success(null);
          break;
        case "disableTextTrack":
          player.disableTextTrack();
          result.success(null);
          break;
        case "getAudioTrackSupport":
          result.success(
              player.getAudioTrackSupport(parseTrackId(args.get("trackId")), applicationContext));
          break;
        case "getVideoFormatInfo":
          result.success(player.getVideoFormatInfo());
          break;
        case "getPlaybackCapabilities":
          result.success(player.getPlaybackCapabilities(applicationContext));
          break;
        case "getDecoderBufferedPosition":
          result.success(player.getDecoderBufferedPosition());
          break;
        case "setHandleAudioFocus":
          player.setHandleAudioFocus(parseBoolean(args.get("handleAudioFocus")));
          result.success(null);
          break;
        // Unknown methods reach this point only after the player lookup succeeds, so an unknown
        // method with a bad playerId yields an error rather than notImplemented.
        default:
          result.notImplemented();
          break;
      }
    } catch (Exception e) {
      result.error("advanced_video_player_error", e.getMessage(), null);
    }
  }

  private VideoPlayer getPlayer(long playerId) {
    VideoPlayer player = videoPlayers.get(playerId);
    if (player == null) {
      throw new IllegalStateException("No player found with playerId <" + playerId + ">.");
    }
    return player;
  }

  /**
   * Parses a "group_track" id into two longs, e.g. "2_5" gives {2, 5}. Null becomes "", which
   * splits into one part and is rejected, as are "1_" and "1_2_3". Non-numeric parts throw
   * NumberFormatException.
   */
  private long[] parseTrackId(Object value) {
    String trackId = value == null ? "" : value.toString();
    String[] parts = trackId.split("_");
    if (parts.length != 2) {
      throw new IllegalArgumentException(
          "Invalid trackId format: \"" + trackId + "\". Expected format: group_track");
    }
    return new long[] {Long.parseLong(parts[0]), Long.parseLong(parts[1])};
  }

  /**
   * Only an actual Boolean passes; a string "true" or null is rejected rather than converted.
   */
  private boolean parseBoolean(Object value) {
    if (!(value instanceof Boolean)) {
      throw new IllegalArgumentException("Expected boolean value.");
    }
    return (Boolean) value;
  }

  private String parseString(Object value) {
    return value == null ? "" : value.toString();
  }

  /**
   * Returns space-separated key=value pairs for the first track whose mime starts with video/. The
   * result is empty when the path is not a regular file or the file has no video track. A failing
   * setDataSource propagates as IOException.
   */
  private String probeLocalMediaFormat(String filePath) throws IOException {
    File file = new File(filePath);
    if (!file.isFile()) {
      return "";
    }

    MediaExtractor extractor = new MediaExtractor();
    try {
      extractor.setDataSource(file.getAbsolutePath());
      StringBuilder result = new StringBuilder();
      for (int trackIndex = 0; trackIndex < extractor.getTrackCount(); trackIndex++) {
        MediaFormat format = extractor.getTrackFormat(trackIndex);
        String mime = getString(format, MediaFormat.KEY_MIME);
        if (mime == null || !mime.startsWith("video/")) {
          continue;
        }

        // Keys appear only when the format carries them, e.g. "mime=video/avc RESOLUTION=1920x1080
        // bitrate=5000000".
        append(result, "mime", mime);
        appendResolution(result, format);
        appendInt(result, "bitrate", format, MediaFormat.KEY_BIT_RATE);
        appendInt(result, "profile", format, MediaFormat.KEY_PROFILE);
        appendInt(result, "level", format, MediaFormat.KEY_LEVEL);
        // These keys are read by literal name, and appendInt skips them when absent.
        appendInt(result, "bitDepthLuma", format, "bit-depth-luma");
        appendInt(result, "bitDepthChroma", format, "bit-depth-chroma");
        appendHevcProfileName(result, mime, format);

        String codecs = getString(format, "codecs-string");
        if (codecs != null) {
          append(result, "codecs", codecs);
        }
        // Only the first video track is described; later video tracks are ignored.
        break;
      }
      return result.toString();
    } finally {
      // Done in finally so the extractor is released on every path, including exceptions from
      // setDataSource or getTrackFormat.
      extractor.release();
    }
  }

  /**
   * A space goes only before the second and later pairs, so the output never starts with a
   * separator.
   */
  private void append(StringBuilder result, String key, String value) {
    if (result.length() > 0) {
      result.append(' ');
    }
    result.append(key).append('=').append(value);
  }

  private void appendInt(StringBuilder result, String key, MediaFormat format, String formatKey) {
    if (format.containsKey(formatKey)) {
      append(result, key, Integer.toString(format.getInteger(formatKey)));
    }
  }

  private void appendResolution(StringBuilder result, MediaFormat format) {
    if (!format.containsKey(MediaFormat.KEY_WIDTH)
        || !format.containsKey(MediaFormat.KEY_HEIGHT)) {
      return;
    }
    int width = format.getInteger(MediaFormat.KEY_WIDTH);
    int height = format.getInteger(MediaFormat.KEY_HEIGHT);
    // Zero or negative dimensions are left out instead of being reported as e.g. 0x0.
    if (width > 0 && height > 0) {
      append(result, "RESOLUTION", width + "x" + height);
    }
  }

  /**
   * Adds profileName=main10 only for HEVC tracks (mime compared ignoring case) whose profile is
   * Main10, Main10 HDR10 or Main10 HDR10+; every other profile adds nothing.
   */
  private void appendHevcProfileName(
      StringBuilder result, String mime, MediaFormat format) {
    if (!MediaFormat.MIMETYPE_VIDEO_HEVC.equalsIgnoreCase(mime)
        || !format.containsKey(MediaFormat.KEY_PROFILE)) {
      return;
    }
    int profile = format.getInteger(MediaFormat.KEY_PROFILE);
    if (profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10
        || profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10
        || profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10Plus) {
      append(result, "profileName", "main10");
    }
  }

  /**
   * Returns null for an absent key so callers can tell a missing key from a present one.
   */
  private String getString(MediaFormat format, String key) {
    return format.containsKey(key) ? format.getString(key) : null;
  }
}
