/*
 * Drives the video plugin from a Robolectric JVM by sending method calls through the host's Dart
 * side, as the engine would, then letting the host run with runUntil until a condition holds or
 * its bound passes. Before each test the pass-through H.264 decoder is registered and a local HTTP
 * server starts over the test media folder. After each test any preload is cancelled and the
 * server stops. The private helpers create a player on the MKV sample, read its text tracks, and
 * read one field of the position answer. The tests cover playback control, HLS and DASH streams,
 * the exo_plus queries, local-file probing, subtitle events, disk caching, preload and the audio
 * path.
 */
package com.example.qingcheng;

import static com.example.qingcheng.DartSide.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import io.flutter.plugins.videoplayer.MediaHost;
import io.flutter.plugins.videoplayer.VideoDiskCache;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
  /**
   * PLAYER is the main plugin channel; EXO carries the track, format and capability queries and is
   * also the prefix of each player's subtitle event channel.
   */
  private static final String PLAYER = "io.flutter.plugins.videoplayer";
  private static final String EXO = "io.flutter.plugins.videoplayer/exo_plus";
  /**
   * The same folder MediaHost serves; tests read file sizes from it to compare against cached byte
   * counts.
   */
  private static final Path MEDIA = Paths.get("src/test/resources/media").toAbsolutePath();
  private Host host;
  private MediaHost media;

  @Before
  public void startApp() throws Exception {
    // Registered before any player exists, so the shadow codec list already holds the AVC decoder
    // when a decoder is chosen.
    MediaHost.installCodecs();
    media = new MediaHost(MEDIA);
    host = new Host();
  }

  @After
  public void stopMedia() {
    // Ends any preload a test started before the server it reads from is stopped on the next line.
    host.dart.call(PLAYER, "cancelPreload", null);
    media.close();
  }

  /**
   * The create answer is the new player's id as a Long; every other call addresses the player by
   * that id.
   */
  private long create() throws InterruptedException {
    long id = (Long) host.dart.call(PLAYER, "create", args("uri", media.baseUrl + "/sample.mkv")).value;
    // Waiting until text tracks appear means the container's tracks have been read before a test
    // queries or selects them.
    host.runUntil(15000, () -> !textTracks(id).isEmpty());
    return id;
  }

  @SuppressWarnings("unchecked")
  private List<Map<String, Object>> textTracks(long id) {
    // Each track is a map with id, language, mimeType and selected entries, among others that may
    // be null.
    return (List<Map<String, Object>>) host.dart.call(EXO, "getTextTracks", args("playerId", id)).value;
  }

  @SuppressWarnings("unchecked")
  private long position(long id, String key) {
    // The position answer is a map of named fields, read here as Longs in milliseconds.
    return (Long) ((Map<String, Object>) host.dart.call(PLAYER, "position", args("playerId", id)).value).get(key);
  }

  @Test
  public void playerPlaysPausesSeeksAndIsDisposed() throws Exception {
    long id = create();
    // A fresh host numbers its first player 1.
    assertEquals(1L, id);
    host.dart.call(PLAYER, "play", args("playerId", id));
    host.runUntil(5000, () -> position(id, "position") >= 500);
    host.dart.call(PLAYER, "pause", args("playerId", id));
    // A condition that never holds just lets the bound pass, giving the pause time to take effect
    // before the position is read.
    host.runUntil(100, () -> false);
    long paused = position(id, "position");
    // A further 300 must leave the paused position unchanged.
    host.runUntil(300, () -> false);
    assertEquals(paused, position(id, "position"));
    host.dart.call(PLAYER, "seekTo", args("playerId", id, "position", 1500));
    // A seek lands exactly on the requested millisecond, 1500, before playback resumes.
    host.runUntil(1000, () -> position(id, "position") == 1500);
    assertEquals(1500, position(id, "position"));
    // Played on, the audio clock runs to the end while the last audio drains.
    host.dart.call(PLAYER, "play", args("playerId", id));
    host.runUntil(5000, () -> position(id, "position") >= 2000);
    assertTrue(position(id, "position") >= 2000);
    host.dart.call(PLAYER, "dispose", args("playerId", id));
    // After dispose, calls for that id answer video_player_error instead of acting.
    assertEquals("video_player_error", host.dart.call(PLAYER, "play", args("playerId", id)).error);
  }

  @Test
  public void hlsAndDashStreamsPlayAndHlsFillsTheDiskCache() throws Exception {
    String hls = media.baseUrl + "/hls/index.m3u8";
    androidx.media3.datasource.cache.SimpleCache cache = VideoDiskCache.getInstance(Host.context());
    // Clearing the playlist URL's entries first makes the final size check count only bytes this
    // test wrote.
    VideoDiskCache.removeCacheByUrl(cache, hls);
    // The same create, play and dispose cycle runs once for the HLS playlist and once for the DASH
    // manifest.
    for (String url : new String[] {hls, media.baseUrl + "/dash/manifest.mpd"}) {
      long id = (Long) host.dart.call(PLAYER, "create", args("uri", url)).value;
      host.dart.call(PLAYER, "play", args("playerId", id));
      host.runUntil(15000, () -> position(id, "position") >= 1000);
      assertTrue(url, position(id, "position") >= 1000);
      host.dart.call(PLAYER, "dispose", args("playerId", id));
    }
    // Bytes for the HLS stream are counted under the playlist URL, and must reach at least the
    // first segment's size.
    assertTrue(VideoDiskCache.getCachedBytes(cache, hls) >= Files.size(MEDIA.resolve("hls/seg0.ts")));
  }

  @Test
  @SuppressWarnings("unchecked")
  public void exoPlusQueriesAnswerFromThePlayer() throws Exception {
    long id = create();
    host.dart.call(PLAYER, "play", args("playerId", id));
    host.runUntil(3000, () -> position(id, "position") >= 500);
    Map<String, Object> video = (Map<String, Object>) host.dart.call(EXO, "getVideoFormatInfo", args("playerId", id)).value;
    assertEquals("video/avc", video.get("mimeType"));
    // The reported width is the sample's 64 pixels.
    assertEquals(64, video.get("width"));
    Map<String, Object> audio = (Map<String, Object>) host.dart.call(EXO, "getAudioTrackSupport",
        args("playerId", id, "trackId", "1_0")).value;
    assertEquals(Map.of("mimeType", "audio/raw", "channelCount", 1, "sampleRate", 8000, "supported", true,
        "passthrough", false), audio);
    Map<String, Object> capabilities = (Map<String, Object>) host.dart.call(EXO, "getPlaybackCapabilities",
        args("playerId", id)).value;
    assertEquals(true, ((Map<String, Object>) capabilities.get("videoDecoders")).get("video/avc"));
    // Only the AVC decoder was registered, so HEVC is reported unsupported.
    assertEquals(false, ((Map<String, Object>) capabilities.get("videoDecoders")).get("video/hevc"));
    assertTrue((Long) host.dart.call(EXO, "getDecoderBufferedPosition", args("playerId", id)).value > 0);
    // answered means a plain reply came back, neither an error nor not-implemented.
    assertTrue(host.dart.call(EXO, "setHandleAudioFocus", args("playerId", id, "handleAudioFocus", true)).answered);

    // Malformed or wrong ids, a missing player and a non-boolean flag answer the channel's error.
    for (Object trackId : new Object[] {"2", "a_b", "0_0", "1_5"}) {
      // Each of these ids fails: no underscore, non-numeric parts, a non-audio group, and an index
      // past the group's tracks.
      assertEquals("advanced_video_player_error",
          host.dart.call(EXO, "getAudioTrackSupport", args("playerId", id, "trackId", trackId)).error);
    }
    assertEquals("advanced_video_player_error", host.dart.call(EXO, "getTextTracks", args("playerId", 99)).error);
    assertEquals("advanced_video_player_error",
        host.dart.call(EXO, "setHandleAudioFocus", args("playerId", id, "handleAudioFocus", "yes")).error);
    // A method the channel does not know answers not-implemented rather than an error.
    assertTrue(host.dart.call(EXO, "unknown", args("playerId", id)).notImplemented);
  }

  @Test
  public void probeDescribesALocalFilesVideoTrack() throws Exception {
    // The temp file stays empty; the shadow extractor answers with the tracks registered for its
    // path.
    File file = File.createTempFile("probe", ".mp4");
    MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 1920, 1080);
    format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10);
    format.setInteger(MediaFormat.KEY_BIT_RATE, 4000000);
    // The device's extractor reads an audio track first, then the video one.
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getAbsolutePath()),
        MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2), new byte[0]);
    // The video track is second, so the probe has to look past the audio track to find it.
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getAbsolutePath()), format, new byte[0]);
    // HEVCProfileMain10 has the value 2, which is why profile=2 appears next to its name.
    assertEquals("mime=video/hevc RESOLUTION=1920x1080 bitrate=4000000 profile=2 profileName=main10",
        host.dart.call(EXO, "probeLocalMediaFormat", args("filePath", file.getAbsolutePath())).value);
    // A path with no file answers an empty string, not an error.
    assertEquals("", host.dart.call(EXO, "probeLocalMediaFormat", args("filePath", file.getPath() + ".missing")).value);
  }

  @Test
  public void subtitleCuesArriveWhileTheSelectedTrackPlays() throws Exception {
    long id = create();
    // Each player has its own subtitle event channel whose name ends with the player id.
    String events = "io.flutter.plugins.videoplayer/exo_plus/subtitleEvents_" + id;
    assertEquals(Map.of("id", "2_0", "language", "en", "mimeType", "application/x-media3-cues",
        "selected", false), withoutNulls(textTracks(id).get(0)));
    host.dart.call(EXO, "selectTextTrack", args("playerId", id, "trackId", "2_0"));
    // Selection is applied asynchronously, so the test waits until the track reports selected.
    host.runUntil(1000, () -> (Boolean) textTracks(id).get(0).get("selected"));
    assertEquals(true, textTracks(id).get(0).get("selected"));
    host.dart.call(PLAYER, "play", args("playerId", id));
    host.runUntil(5000, () -> position(id, "position") >= 800);
    // Cues that came before anyone listened are delivered when the Dart side starts listening.
    host.dart.call(events, "listen", null);
    assertTrue(host.dart.got(events + " event {cues=[{text=Hello}]}"));
    // World comes later in playback, so the test waits for it.
    host.runUntil(3000, () -> host.dart.got(events + " event {cues=[{text=World}]}"));
    assertTrue(host.dart.got(events + " event {cues=[{text=World}]}"));
    host.dart.call(EXO, "disableTextTrack", args("playerId", id));
    // Disabling is asynchronous as well, so the test waits for selected to turn false.
    host.runUntil(1000, () -> !(Boolean) textTracks(id).get(0).get("selected"));
    assertEquals(false, textTracks(id).get(0).get("selected"));
  }

  private static Map<String, Object> withoutNulls(Map<String, Object> map) {
    // Removes null entries in place through the values view and returns the same map.
    map.values().removeIf(value -> value == null);
    return map;
  }

  @Test
  public void playbackFillsTheDiskCacheAndASeekMovesTheSessionWriter() throws Exception {
    String url = media.baseUrl + "/sample.mkv";
    long id = create();
    host.dart.call(PLAYER, "play", args("playerId", id));
    host.runUntil(3000, () -> position(id, "position") >= 500);
    long size = Files.size(MEDIA.resolve("sample.mkv"));
    // Once 500 ms have played, the cache holds every byte of the file under its URL.
    assertEquals(size, VideoDiskCache.getCachedBytes(VideoDiskCache.getInstance(Host.context()), url));
    // The session writer caches a chunk from where the seek lands, under the asset's own key.
    host.dart.call(PLAYER, "seekTo", args("playerId", id, "position", 1000));
    // The seek starts the session writer at the new position, writing under the asset URL as its
    // key.
    host.runUntil(15000, () -> VideoDiskCache.getInstance(Host.context()).getKeys().contains(url));
    assertTrue(VideoDiskCache.getInstance(Host.context()).getKeys().contains(url));
  }

  @Test
  public void preloadFillsTheDiskCacheForProgressiveHlsAndDash() throws Exception {
    String progressive = media.baseUrl + "/sample.mkv";
    String hls = media.baseUrl + "/hls/index.m3u8";
    String dash = media.baseUrl + "/dash/manifest.mpd";
    androidx.media3.datasource.cache.SimpleCache cache = VideoDiskCache.getInstance(Host.context());
    host.dart.call(PLAYER, "preload", args("url", progressive));
    long size = Files.size(MEDIA.resolve("sample.mkv"));
    // Progressive preload finishes once the bytes cached under the URL equal the file size.
    host.runUntil(15000, () -> VideoDiskCache.getCachedBytes(cache, progressive) == size);
    assertEquals(size, VideoDiskCache.getCachedBytes(cache, progressive));

    host.dart.call(PLAYER, "preload", args("url", hls));
    // The expected minimum for HLS is the sum of the playlist's three segments.
    long segments = Files.size(MEDIA.resolve("hls/seg0.ts")) + Files.size(MEDIA.resolve("hls/seg1.ts"))
        + Files.size(MEDIA.resolve("hls/seg2.ts"));
    host.runUntil(15000, () -> VideoDiskCache.getCachedBytes(cache, hls) >= segments);
    assertTrue(VideoDiskCache.getCachedBytes(cache, hls) >= segments);
    // A playlist that names its segments from the server's root.
    String rooted = media.baseUrl + "/hls/rooted.m3u8";
    // Segment paths beginning with a slash must resolve against the server root, not the
    // playlist's folder.
    host.dart.call(PLAYER, "preload", args("url", rooted));
    host.runUntil(15000, () -> VideoDiskCache.getCachedBytes(cache, rooted) >= segments);
    assertTrue(VideoDiskCache.getCachedBytes(cache, rooted) >= segments);

    host.dart.call(PLAYER, "preload", args("url", dash));
    String lastSegment = media.baseUrl + "/dash/chunk-stream0-00003.m4s";
    long lastSize = Files.size(MEDIA.resolve("dash/chunk-stream0-00003.m4s"));
    // DASH is checked per segment key: the wait runs until the last segment is cached over its
    // whole length.
    host.runUntil(15000, () -> cache.isCached(lastSegment, 0, lastSize));
    assertTrue(cache.getKeys().contains(media.baseUrl + "/dash/init-stream0.m4s"));
    assertTrue(cache.getKeys().contains(lastSegment));
  }

  @Test
  public void audioPlaysThroughTheAdaptiveSinkToTheAudioTrack() throws Exception {
    long[] bytes = new long[1];
    // The listener adds up the bytes written to every shadow AudioTrack; a one-element array lets
    // the lambda update the total.
    ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> bytes[0] += data.length;
    ShadowAudioTrack.addAudioDataListener(listener);
    try {
      long id = create();
      host.dart.call(PLAYER, "play", args("playerId", id));
      host.runUntil(5000, () -> position(id, "position") >= 2000);
      // Two seconds of 8 kHz mono 16-bit PCM.
      assertEquals(32000, bytes[0]);
      assertFalse(host.dart.call(PLAYER, "position", args("playerId", id)).error != null);
    } finally {
      // Removed in finally so the listener cannot count writes from later tests, even when an
      // assertion fails.
      ShadowAudioTrack.removeAudioDataListener(listener);
    }
  }
}
