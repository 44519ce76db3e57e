/*
 * Builds a time index of an HLS stream's segments so callers can tell how far playback could
 * continue from disk. prepareAsync() fetches the playlist on a background thread. For a master
 * playlist only the first listed variant is fetched, and its #EXTINF durations are summed into
 * back-to-back segment time ranges. Parsing also collects every playlist, init-map, key and
 * segment URL as cache keys for later removal. getBufferedPositionMs() returns -1 until a parse
 * yields at least one segment, then walks forward from the segment at the playhead while each one
 * is found in the cache.
 */
package io.flutter.plugins.videoplayer;

import android.net.Uri;

import androidx.media3.common.util.UriUtil;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.cache.Cache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class HlsPlaybackIndex {
  private final String masterUrl;
  private final DataSource.Factory dataSourceFactory;
  private final Cache cache;
  /**
   * Kept in insertion order, and the master URL is always first. Entries are added on the parse
   * thread under this index's lock, while readers get a copy through getCacheKeys().
   */
  private final Set<String> cacheKeys = new LinkedHashSet<>();

  /**
   * Stops a second parse thread from starting while one runs; it is cleared when the thread ends,
   * so a call after a failed parse tries again.
   */
  private volatile boolean preparing;
  private volatile boolean prepared;
  private volatile List<Segment> segments;
  /**
   * Parallel to segments by index; an entry turns true once that segment is seen in the cache and
   * is never cleared, so later queries skip the cache lookup.
   */
  private volatile boolean[] segmentCached;

  HlsPlaybackIndex(
      String masterUrl, DataSource.Factory dataSourceFactory, Cache cache) {
    this.masterUrl = masterUrl;
    this.dataSourceFactory = dataSourceFactory;
    this.cache = cache;
    // Recorded before any fetch, so the set is never empty and cache removal covers the top-level
    // playlist even if parsing fails.
    cacheKeys.add(masterUrl);
  }

  public void prepareAsync() {
    if (prepared || preparing) {
      return;
    }
    preparing = true;
    new Thread(
            () -> {
              try {
                parsePlaylist();
              } catch (Exception ignored) {
                // The index stays unprepared and reports no buffered position.
              } finally {
                preparing = false;
              }
            },
            "HlsPlaybackIndex")
        .start();
  }

  /**
   * Returns the end of the run of cached segments starting at the one holding positionMs, clamped
   * to a positive durationMs. Example: segments 0–6000, 6000–12000 and 12000–18000, with the first
   * two cached, and position 7000 give index 1 and then 12000; with duration 10000 the result is
   * 10000.
   */
  public long getBufferedPositionMs(long positionMs, long durationMs) {
    List<Segment> currentSegments = segments;
    boolean[] currentCached = segmentCached;
    if (!prepared || currentSegments == null || currentSegments.isEmpty() || currentCached == null) {
      return -1;
    }

    int index = findSegmentIndex(positionMs, currentSegments);
    if (index < 0 || index >= currentSegments.size()) {
      return -1;
    }
    if (!isSegmentCached(index, currentSegments, currentCached)) {
      return -1;
    }

    long bufferedEndMs = Math.max(0, positionMs);
    while (index < currentSegments.size() && isSegmentCached(index, currentSegments, currentCached)) {
      bufferedEndMs = currentSegments.get(index).endTimeMs;
      index++;
    }
    if (durationMs > 0) {
      bufferedEndMs = Math.min(bufferedEndMs, durationMs);
    }
    return bufferedEndMs;
  }

  public synchronized Set<String> getCacheKeys() {
    return new LinkedHashSet<>(cacheKeys);
  }

  /**
   * Consults the cache only for segments not yet marked; a hit is remembered in the shared array,
   * and a miss is checked again on the next call.
   */
  private boolean isSegmentCached(int index, List<Segment> segments, boolean[] cached) {
    if (cached[index]) {
      return true;
    }
    String segmentUrl = segments.get(index).url;
    if (VideoDiskCache.isCachedToEnd(cache, segmentUrl, 0)) {
      cached[index] = true;
      return true;
    }
    return false;
  }

  /**
   * Scans backward for the last segment whose start is at or before the position, so a position
   * past the final segment maps to the last one. Example: starts 0, 6000 and 12000 with position
   * 7000 give 1.
   */
  private int findSegmentIndex(long positionMs, List<Segment> segments) {
    for (int i = segments.size() - 1; i >= 0; i--) {
      if (positionMs >= segments.get(i).startTimeMs) {
        return i;
      }
    }
    return 0;
  }

  /**
   * A playlist containing #EXT-X-STREAM-INF is treated as a master; if it names no variant URL,
   * the index stays unprepared.
   */
  private void parsePlaylist() throws IOException {
    String content = fetch(masterUrl);
    if (content.contains("#EXT-X-STREAM-INF")) {
      String preferred = extractFirstVariantUrl(content, masterUrl);
      if (preferred == null) {
        return;
      }
      synchronized (this) {
        cacheKeys.add(preferred);
      }
      String mediaPlaylist = fetch(preferred);
      parseMediaPlaylist(mediaPlaylist, preferred);
      return;
    }
    parseMediaPlaylist(content, masterUrl);
  }

  private synchronized void parseMediaPlaylist(String playlist, String playlistUrl) {
    List<Segment> parsed = new ArrayList<>();
    long cursorMs = 0;
    double pendingDurationSec = 0;

    for (String rawLine : playlist.split("\n")) {
      String line = rawLine.trim();
      if (line.startsWith("#EXTINF:")) {
        // Skips the 8-character tag; the duration is the text before the first comma. Example:
        // "#EXTINF:6.006," gives 6.006 seconds.
        String value = line.substring(8);
        int comma = value.indexOf(',');
        if (comma >= 0) {
          value = value.substring(0, comma);
        }
        try {
          pendingDurationSec = Double.parseDouble(value.trim());
        } catch (NumberFormatException ex) {
          pendingDurationSec = 0;
        }
        continue;
      }
      if (line.startsWith("#EXT-X-MAP:")) {
        String mapUri = extractQuotedUri(line);
        if (mapUri != null) {
          cacheKeys.add(resolveUrl(playlistUrl, mapUri));
        }
        continue;
      }
      if (line.startsWith("#EXT-X-KEY:")) {
        String keyUri = extractQuotedUri(line);
        if (keyUri != null) {
          cacheKeys.add(resolveUrl(playlistUrl, keyUri));
        }
        continue;
      }
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      }

      // URI lines with no positive duration before them, including those after an unparseable one,
      // get neither a time slot nor a cache key.
      if (pendingDurationSec <= 0) {
        continue;
      }
      String segmentUrl = resolveUrl(playlistUrl, line);
      // Truncates to whole milliseconds per segment, so 4.0049 s becomes 4004 ms and the dropped
      // fractions add up along the cursor.
      long durationMs = (long) (pendingDurationSec * 1000);
      Segment segment = new Segment(segmentUrl, cursorMs, cursorMs + durationMs);
      parsed.add(segment);
      cacheKeys.add(segmentUrl);
      cursorMs += durationMs;
      pendingDurationSec = 0;
    }

    segments = parsed;
    segmentCached = new boolean[parsed.size()];
    prepared = !parsed.isEmpty();
  }

  /**
   * Returns the text between the first two double quotes after URI=, or null when either quote is
   * missing; #EXT-X-KEY:METHOD=AES-128,URI="k.bin" gives "k.bin".
   */
  private String extractQuotedUri(String line) {
    int uriIndex = line.indexOf("URI=");
    if (uriIndex < 0) {
      return null;
    }
    int firstQuote = line.indexOf('"', uriIndex);
    if (firstQuote < 0) {
      return null;
    }
    int secondQuote = line.indexOf('"', firstQuote + 1);
    if (secondQuote < 0) {
      return null;
    }
    return line.substring(firstQuote + 1, secondQuote);
  }

  /**
   * Returns the first non-blank, non-comment line after the first #EXT-X-STREAM-INF tag, resolved
   * against the playlist URL, or null when no tag is followed by such a line.
   */
  private String extractFirstVariantUrl(String playlist, String playlistUrl) {
    String[] lines = playlist.split("\n");
    for (int i = 0; i < lines.length; i++) {
      String line = lines[i].trim();
      if (line.startsWith("#EXT-X-STREAM-INF")) {
        for (int j = i + 1; j < lines.length; j++) {
          String candidate = lines[j].trim();
          if (candidate.isEmpty() || candidate.startsWith("#")) {
            continue;
          }
          return resolveUrl(playlistUrl, candidate);
        }
      }
    }
    return null;
  }

  /**
   * Absolute http(s) references pass through unchanged, and ones starting with '/' resolve against
   * the playlist URL's host. Any other reference is appended to the playlist URL's directory, with
   * the query dropped first. Example: base "/a/master.m3u8?t=1" and "v/1.m3u8" give "/a/v/1.m3u8".
   */
  private String resolveUrl(String playlistUrl, String reference) {
    String trimmed = reference.trim();
    if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
      return trimmed;
    }
    String base = playlistUrl;
    int queryIndex = base.indexOf('?');
    if (queryIndex > 0) {
      base = base.substring(0, queryIndex);
    }
    if (trimmed.startsWith("/")) {
      return UriUtil.resolve(base, trimmed);
    }
    int lastSlash = base.lastIndexOf('/');
    if (lastSlash > 0) {
      return base.substring(0, lastSlash + 1) + trimmed;
    }
    return trimmed;
  }

  /**
   * Reads the whole response into memory and decodes it as UTF-8. Any failure is rethrown naming
   * the URL, and the source is always closed, with close errors discarded so they cannot hide the
   * outcome.
   */
  private String fetch(String url) throws IOException {
    DataSource source = dataSourceFactory.createDataSource();
    try {
      DataSpec spec = new DataSpec(Uri.parse(url));
      source.open(spec);
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int bytesRead;
      while ((bytesRead = source.read(buffer, 0, buffer.length)) != -1) {
        output.write(buffer, 0, bytesRead);
      }
      return output.toString(StandardCharsets.UTF_8.name());
    } catch (Exception ex) {
      throw new IOException("Failed to fetch HLS playlist: " + url, ex);
    } finally {
      try {
        source.close();
      } catch (Exception ignored) {
      }
    }
  }

  private static final class Segment {
    final String url;
    final long startTimeMs;
    final long endTimeMs;

    Segment(String url, long startTimeMs, long endTimeMs) {
      this.url = url;
      this.startTimeMs = startTimeMs;
      this.endTimeMs = endTimeMs;
    }
  }
}
