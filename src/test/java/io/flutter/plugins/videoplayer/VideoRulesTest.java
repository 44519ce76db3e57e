/*
 * Checks rules inside the plugin's caching and buffering helpers without a running player. It
 * covers the merging of buffered ranges, how chunk progress becomes a buffered end, the choice
 * among DASH representations, how the session writer's pre-cache listener reads media3's progress
 * arguments, a paused DASH writer resuming, and when a whole-file segment counts as cached. Tests
 * that need the network start their own MediaHost and poll the shared disk cache with 10 ms
 * sleeps, up to 500 times.
 */
package io.flutter.plugins.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.CacheWriter;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.source.preload.PreCacheHelper;

import java.lang.reflect.Constructor;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoRulesTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void bufferedRangesMergeWithinASecond() {
    BufferedRangeTracker tracker = new BufferedRangeTracker();
    tracker.addRange(0, 5000);
    tracker.addRange(8000, 9000);
    // From 0 the first range ends at 5000; 6500 falls in the gap before 8000, so it answers -1.
    assertEquals(5000, tracker.getContiguousEndMs(0));
    assertEquals(-1, tracker.getContiguousEndMs(6500));
    tracker.addRange(5800, 7500);
    // The gaps left by 5800–7500 are 800 ms and 500 ms, both within a second, so from 0 the ranges
    // join up to 9000.
    assertEquals(9000, tracker.getContiguousEndMs(0));
    // A position 500 ms past the merged end answers itself.
    assertEquals(9500, tracker.getContiguousEndMs(9500));
  }

  @Test
  public void chunkProgressCountsPartlyOnlyForHls() {
    // With true first, 50% counts partly: 30000 + 0.5 × 90000 = 75000; at 0% there is no end, so
    // the answer is -1.
    assertEquals(75000, PlaybackSessionDiskWriter.resolveBufferedEndMsForTaskProgress(true, 30000, 90000, 50f, false));
    assertEquals(-1, PlaybackSessionDiskWriter.resolveBufferedEndMsForTaskProgress(true, 30000, 90000, 0f, false));
    // With false first, partial progress gives -1, while the true last flag counts the whole
    // chunk: 30000 + 15000 = 45000.
    assertEquals(-1, PlaybackSessionDiskWriter.resolveBufferedEndMsForTaskProgress(false, 30000, 15000, 50f, false));
    assertEquals(45000, PlaybackSessionDiskWriter.resolveBufferedEndMsForTaskProgress(false, 30000, 15000, 50f, true));
    // Here index 2 (300000) wins over 800000 and the zero entry, and with no positive value the
    // answer is index 0.
    assertEquals(2, CustomDashManifestIndex.selectRepresentationIndexForTesting(new int[] {0, 800000, 300000}));
    assertEquals(0, CustomDashManifestIndex.selectRepresentationIndexForTesting(new int[] {-1, 0}));
  }

  /** media3 reports (contentLength, bytesDownloaded): a tenth downloaded is no finished chunk. */
  @Test
  public void preCacheProgressReadsLengthThenBytes() throws Exception {
    PlaybackSessionDiskWriter writer = new PlaybackSessionDiskWriter(context, "http://127.0.0.1:1/a.mp4",
        MediaItem.fromUri("http://127.0.0.1:1/a.mp4"), new DefaultHttpDataSource.Factory(), false);
    writer.start();
    // The listener class is private to the writer, so it is reached and built by reflection.
    Class<?> listenerClass = Class.forName(PlaybackSessionDiskWriter.class.getName() + "$SessionPreCacheListener");
    Constructor<?> constructor = listenerClass.getDeclaredConstructor(
        PlaybackSessionDiskWriter.class, int.class, long.class, long.class);
    constructor.setAccessible(true);
    // The last constructor argument, 15000, is the buffered end the finished download reports.
    PreCacheHelper.Listener listener = (PreCacheHelper.Listener) constructor.newInstance(writer, 0, 0L, 15000L);
    // The arguments are content length 1000, then 100 bytes downloaded: only a tenth, so no end is
    // recorded.
    listener.onPreCacheProgress(MediaItem.EMPTY, 1000, 100, C.PERCENTAGE_UNSET);
    assertEquals(-1, writer.estimateBufferedPositionMs(0, 0));
    // All 1000 of 1000 bytes are down, so the chunk counts as finished.
    listener.onPreCacheProgress(MediaItem.EMPTY, 1000, 1000, C.PERCENTAGE_UNSET);
    assertEquals(15000, writer.estimateBufferedPositionMs(60000, 0));
    writer.release(false);
  }

  /** A DASH writer paused by another writer's start resumes on its own next start. */
  @Test
  public void pausedDashWriterResumesOnStart() throws Exception {
    try (MediaHost media = new MediaHost(Paths.get("src/test/resources/media").toAbsolutePath())) {
      String url = media.baseUrl + "/dash/manifest.mpd";
      MediaItem item = new MediaItem.Builder().setUri(url).setMimeType(MimeTypes.APPLICATION_MPD).build();
      DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory();
      // The second writer uses a different URL key; starting it pauses the first, and after it is
      // released the first must resume on its own next start.
      PlaybackSessionDiskWriter first = new PlaybackSessionDiskWriter(context, url, item, http, false);
      PlaybackSessionDiskWriter second = new PlaybackSessionDiskWriter(context, url + "?other", item, http, false);
      first.start();
      second.start();
      second.release(false);
      first.start();
      String lastSegment = media.baseUrl + "/dash/chunk-stream0-00003.m4s";
      for (int i = 0; i < 500 && !VideoDiskCache.getInstance(context).getKeys().contains(lastSegment); i++) {
        Thread.sleep(10);
      }
      // The keys are copied before release so the assertion reads what was cached while the writer
      // ran.
      List<String> keys = List.copyOf(VideoDiskCache.getInstance(context).getKeys());
      first.release(true);
      assertTrue(keys.contains(lastSegment));
    }
  }

  /** A segment whose length the playlist or manifest leaves open counts as cached once read whole. */
  @Test
  public void wholeFileSegmentsCountAsCachedOnceReadToTheirEnd() throws Exception {
    try (MediaHost media = new MediaHost(Paths.get("src/test/resources/media").toAbsolutePath())) {
      SimpleCache cache = VideoDiskCache.getInstance(context);
      DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory();
      String seg0 = media.baseUrl + "/hls/seg0.ts";
      // C.LENGTH_UNSET leaves the span open-ended, as a segment without a byte range in its
      // playlist or manifest is.
      CustomDashManifestIndex.CacheSpanRef whole = new CustomDashManifestIndex.CacheSpanRef(seg0, 0, C.LENGTH_UNSET, null);
      assertFalse(whole.isCached(cache));
      for (String segment : new String[] {seg0, media.baseUrl + "/hls/seg1.ts"}) {
        // CacheWriter reads each segment to its end through the cache, storing it under the
        // segment URL.
        new CacheWriter(new CacheDataSource(cache, http.createDataSource()),
            new DataSpec(Uri.parse(segment)), null, null).cache();
      }
      assertTrue(whole.isCached(cache));
      HlsPlaybackIndex index = new HlsPlaybackIndex(media.baseUrl + "/hls/index.m3u8", http, cache);
      index.prepareAsync();
      // The index prepares in the background, so the test polls until it gives a non-negative
      // position.
      for (int i = 0; i < 500 && index.getBufferedPositionMs(0, 3000) < 0; i++) {
        Thread.sleep(10);
      }
      // The first two of three 1 s segments.
      assertEquals(2000, index.getBufferedPositionMs(0, 3000));
    }
  }
}
