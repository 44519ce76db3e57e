/*
 * Builds one ExoPlayer per asset whose loads go through a CacheDataSource over the shared
 * VideoDiskCache, with user agent and headers applied on the HTTP layer below it. The same cached
 * factory goes to a PlaybackSessionDiskWriter. play starts the writer after the player, and seekTo
 * moves both. The reported buffered position is the larger of the player's buffer and the writer's
 * estimate. The remaining methods answer track, format and capability queries as maps, and switch
 * text tracks through track selection parameters. Track ids are [groupIndex, trackIndex] pairs
 * that trackGroup checks. dispose releases the writer before the player.
 */
package io.flutter.plugins.videoplayer;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.view.Display;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioCapabilities;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import io.flutter.plugins.videoplayer.audio.AdaptiveAudioRenderersFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One ExoPlayer for one asset. It reads through the shared disk cache and owns the session writer
 * that pre-caches the asset ahead of the playhead.
 */
final class VideoPlayer {
  /**
   * Receives the cues the player shows, each as a map.
   */
  interface SubtitleCueCallbacks {
    void onSubtitleCues(List<Map<String, Object>> cues);
  }

  /**
   * Each MIME type gets its own decoder flag in getPlaybackCapabilities.
   */
  private static final String[] VIDEO_MIME_TYPES = {
    "video/avc", "video/hevc", "video/x-vnd.on2.vp9", "video/av01"
  };

  private final ExoPlayer exoPlayer;
  /**
   * Built from the same cached factory and media item as the player. play, seekTo,
   * getBufferedPosition and dispose all drive it.
   */
  private final PlaybackSessionDiskWriter diskWriter;

  VideoPlayer(Context context, String uri, Map<String, String> httpHeaders, String userAgent,
      SubtitleCueCallbacks subtitleCueCallbacks) {
    // Cross-protocol redirects are allowed, so a redirect between http and https is followed.
    DefaultHttpDataSource.Factory httpFactory =
        new DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true);
    // A null user agent keeps the factory default. A null or empty header map leaves the request
    // properties unset.
    if (userAgent != null) {
      httpFactory.setUserAgent(userAgent);
    }
    if (httpHeaders != null && !httpHeaders.isEmpty()) {
      httpFactory.setDefaultRequestProperties(httpHeaders);
    }
    // The player and the session writer both read through this source, so what either fetches
    // lands in the shared cache under the asset's keys.
    DataSource.Factory cachedFactory = new CacheDataSource.Factory()
        .setCache(VideoDiskCache.getInstance(context))
        .setCacheKeyFactory(VideoDiskCache.createKeyFactory(uri))
        .setUpstreamDataSourceFactory(new DefaultDataSource.Factory(context, httpFactory))
        .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
    MediaItem mediaItem = MediaItem.fromUri(uri);
    // HLS is detected by the path suffix alone, ignoring case. The query is not part of the path,
    // so "/live/index.M3U8?t=1" counts, but an HLS URL without that suffix does not.
    String path = Uri.parse(uri).getPath();
    boolean isHlsStream = path != null && path.toLowerCase().endsWith(".m3u8");
    diskWriter = new PlaybackSessionDiskWriter(context, uri, mediaItem, cachedFactory, isHlsStream);
    exoPlayer = new ExoPlayer.Builder(context, new AdaptiveAudioRenderersFactory(context))
        .setLoadControl(MemoryLimitedLoadControl.create())
        .setMediaSourceFactory(new DefaultMediaSourceFactory(cachedFactory))
        .build();
    if (subtitleCueCallbacks != null) {
      // The cue listener is attached only when callbacks were supplied.
      exoPlayer.addListener(new Player.Listener() {
        @Override
        public void onCues(CueGroup cueGroup) {
          List<Map<String, Object>> cues = new ArrayList<>();
          // Every cue in the group becomes one map. An empty group sends an empty list.
          for (Cue cue : cueGroup.cues) {
            Map<String, Object> map = new HashMap<>();
            // A cue without text is sent as "", never as null.
            map.put("text", cue.text == null ? "" : cue.text.toString());
            cues.add(map);
          }
          subtitleCueCallbacks.onSubtitleCues(cues);
        }
      });
    }
    // Loading starts at construction. Playback waits for play().
    exoPlayer.setMediaItem(mediaItem);
    exoPlayer.prepare();
  }

  void play() {
    exoPlayer.play();
    // The writer starts only on the first play. pause leaves it running.
    diskWriter.start();
  }

  void pause() {
    exoPlayer.pause();
  }

  void seekTo(long positionMs) {
    exoPlayer.seekTo(positionMs);
    // Moves the writer to the same position, so pre-caching follows the new playhead.
    diskWriter.seekTo(positionMs);
  }

  long getPosition() {
    return exoPlayer.getCurrentPosition();
  }

  /**
   * What is buffered: the player's own buffer, or the session writer's cached range when that
   * reaches further.
   */
  long getBufferedPosition() {
    // getDuration gives C.TIME_UNSET while the duration is unknown, and the writer then receives
    // 0.
    long duration = exoPlayer.getDuration();
    long onDisk = diskWriter.estimateBufferedPositionMs(
        duration == C.TIME_UNSET ? 0 : duration, exoPlayer.getCurrentPosition());
    // For example, a player buffer of 12000 ms and a writer estimate of 45000 ms report 45000.
    return Math.max(exoPlayer.getBufferedPosition(), onDisk);
  }

  void dispose() {
    diskWriter.release(false);
    exoPlayer.release();
  }

  /**
   * Each text track, with an id "group_track" that selectTextTrack takes.
   */
  List<Map<String, Object>> getTextTracks() {
    // Ids are indices into the current groups, so they hold only while the tracks stay the same.
    // Groups of other types still count: with groups [video, audio, text], the first text track is
    // "2_0".
    List<Map<String, Object>> tracks = new ArrayList<>();
    List<Tracks.Group> groups = exoPlayer.getCurrentTracks().getGroups();
    for (int groupIndex = 0; groupIndex < groups.size(); groupIndex++) {
      Tracks.Group group = groups.get(groupIndex);
      if (group.getType() != C.TRACK_TYPE_TEXT) {
        continue;
      }
      for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
        Format format = group.getTrackFormat(trackIndex);
        Map<String, Object> track = new HashMap<>();
        // selectTextTrack takes the same pair as long[] {group, track}, so callers split this
        // string.
        track.put("id", groupIndex + "_" + trackIndex);
        track.put("language", format.language);
        track.put("label", format.label);
        track.put("mimeType", format.sampleMimeType);
        track.put("selected", group.isTrackSelected(trackIndex));
        tracks.add(track);
      }
    }
    return tracks;
  }

  void selectTextTrack(long[] trackId) {
    // Throws IllegalArgumentException for an index out of range or a group that is not text.
    Tracks.Group group = trackGroup(trackId, C.TRACK_TYPE_TEXT);
    // Re-enables the text type, which disableTextTrack may have turned off, and overrides it to
    // this one track.
    exoPlayer.setTrackSelectionParameters(exoPlayer.getTrackSelectionParameters().buildUpon()
        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
        .setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), (int) trackId[1]))
        .build());
  }

  void disableTextTrack() {
    exoPlayer.setTrackSelectionParameters(exoPlayer.getTrackSelectionParameters().buildUpon()
        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
        .build());
  }

  /**
   * Whether the player can decode the audio track, and whether the device could pass it through
   * undecoded.
   */
  Map<String, Object> getAudioTrackSupport(long[] trackId, Context context) {
    // Same check as text selection, but against the audio type.
    Tracks.Group group = trackGroup(trackId, C.TRACK_TYPE_AUDIO);
    Format format = group.getTrackFormat((int) trackId[1]);
    AudioCapabilities capabilities = AudioCapabilities.getCapabilities(
        context, exoPlayer.getAudioAttributes(), null);
    Map<String, Object> support = new HashMap<>();
    support.put("mimeType", format.sampleMimeType);
    support.put("channelCount", format.channelCount);
    support.put("sampleRate", format.sampleRate);
    // "supported" reflects the player's own decoding support. "passthrough" asks whether the
    // device could take the encoded stream as is.
    support.put("supported", group.isTrackSupported((int) trackId[1]));
    support.put("passthrough",
        capabilities.isPassthroughPlaybackSupported(format, exoPlayer.getAudioAttributes()));
    return support;
  }

  /**
   * The playing video format, or null while there is none.
   */
  Map<String, Object> getVideoFormatInfo() {
    Format format = exoPlayer.getVideoFormat();
    if (format == null) {
      return null;
    }
    Map<String, Object> info = new HashMap<>();
    info.put("mimeType", format.sampleMimeType);
    info.put("codecs", format.codecs);
    info.put("width", format.width);
    info.put("height", format.height);
    // Boxed as a double so Flutter receives a double. Format.NO_VALUE appears for any field the
    // stream leaves unset.
    info.put("frameRate", (double) format.frameRate);
    info.put("bitrate", format.bitrate);
    return info;
  }

  /**
   * Which video formats the device has a decoder for, and whether its display shows HDR.
   */
  Map<String, Object> getPlaybackCapabilities(Context context) {
    Map<String, Object> decoders = new HashMap<>();
    for (String mimeType : VIDEO_MIME_TYPES) {
      boolean hasDecoder;
      try {
        // Asks for non-secure, non-tunneling decoders only. A query error counts as no decoder.
        hasDecoder = !MediaCodecUtil.getDecoderInfos(mimeType, false, false).isEmpty();
      } catch (MediaCodecUtil.DecoderQueryException e) {
        hasDecoder = false;
      }
      decoders.put(mimeType, hasDecoder);
    }
    Display display = ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE))
        .getDisplay(Display.DEFAULT_DISPLAY);
    Display.HdrCapabilities hdr = display == null ? null : display.getHdrCapabilities();
    Map<String, Object> capabilities = new HashMap<>();
    capabilities.put("videoDecoders", decoders);
    // True only when the default display lists at least one HDR type; a missing display or missing
    // capabilities give false.
    capabilities.put("hdr", hdr != null && hdr.getSupportedHdrTypes().length > 0);
    return capabilities;
  }

  /**
   * The player's buffer alone, without the writer's on-disk estimate that getBufferedPosition
   * adds.
   */
  long getDecoderBufferedPosition() {
    return exoPlayer.getBufferedPosition();
  }

  void setHandleAudioFocus(boolean handleAudioFocus) {
    // Keeps the current audio attributes and changes only whether the player manages focus.
    exoPlayer.setAudioAttributes(exoPlayer.getAudioAttributes(), handleAudioFocus);
  }

  private Tracks.Group trackGroup(long[] trackId, int trackType) {
    List<Tracks.Group> groups = exoPlayer.getCurrentTracks().getGroups();
    // Both indices are range-checked before the narrowing casts, so an out-of-range long cannot
    // wrap into a valid int.
    if (trackId[0] < 0 || trackId[0] >= groups.size()) {
      throw new IllegalArgumentException("No track group " + trackId[0]);
    }
    Tracks.Group group = groups.get((int) trackId[0]);
    if (group.getType() != trackType || trackId[1] < 0 || trackId[1] >= group.length) {
      throw new IllegalArgumentException("No such track " + trackId[0] + "_" + trackId[1]);
    }
    return group;
  }
}
