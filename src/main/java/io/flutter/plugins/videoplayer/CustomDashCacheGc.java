/*
 * Sets a cutoff at the playback position minus a keep-behind window and removes from the cache
 * every indexed segment ending at or before it, returning what it removed. prune remembers its
 * last cutoff and does nothing unless the cutoff has moved forward, so seeking backwards never
 * removes anything. clearAll removes every cache key the index knows and ignores failures on
 * individual keys.
 */
package io.flutter.plugins.videoplayer;

import androidx.media3.datasource.cache.Cache;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Removes custom DASH segments that lie far enough behind the playback position from the cache. */
final class CustomDashCacheGc {
  private final Cache cache;
  private final CustomDashManifestIndex manifestIndex;
  private final long keepBehindMs;
  /**
   * Starts at the minimum so the first prune runs even when the cutoff is 0.
   */
  private long lastPrunedCutoffMs = Long.MIN_VALUE;

  CustomDashCacheGc(Cache cache, CustomDashManifestIndex manifestIndex, long keepBehindMs) {
    this.cache = cache;
    this.manifestIndex = manifestIndex;
    this.keepBehindMs = Math.max(0, keepBehindMs);
  }

  synchronized List<PrunedSegment> prune(long positionMs) {
    // E.g. position 90000 with keepBehind 30000 gives cutoff 60000; any position below keepBehind
    // gives 0.
    long cutoffMs = Math.max(0, positionMs - keepBehindMs);
    if (cutoffMs <= lastPrunedCutoffMs) {
      return new ArrayList<>();
    }
    // Each run rescans all tracks from the start, so segments already removed by an earlier run
    // are collected and removed again.
    List<PrunedSegment> pruned = collectPrunableSegments(manifestIndex, cutoffMs);
    for (PrunedSegment candidate : pruned) {
      candidate.segment.removeFrom(cache);
    }
    lastPrunedCutoffMs = cutoffMs;
    return pruned;
  }

  void clearAll() {
    for (String cacheKey : manifestIndex.getCacheKeys()) {
      try {
        cache.removeResource(cacheKey);
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Applies the same selection without touching the cache. The linked set drops duplicate keys and
   * keeps first-seen order.
   */
  static List<String> collectCacheKeysToPruneForTesting(
      CustomDashManifestIndex manifestIndex, long positionMs, long keepBehindMs) {
    long cutoffMs = Math.max(0, positionMs - Math.max(0, keepBehindMs));
    Set<String> cacheKeys = new LinkedHashSet<>();
    for (PrunedSegment candidate : collectPrunableSegments(manifestIndex, cutoffMs)) {
      cacheKeys.add(candidate.segment.cacheKey);
    }
    return new ArrayList<>(cacheKeys);
  }

  private static List<PrunedSegment> collectPrunableSegments(
      CustomDashManifestIndex manifestIndex, long cutoffMs) {
    List<PrunedSegment> pruned = new ArrayList<>();
    for (int trackIndex = 0; trackIndex < manifestIndex.getTrackCount(); trackIndex++) {
      CustomDashManifestIndex.Track track = manifestIndex.getTrack(trackIndex);
      for (int segmentIndex = 0; segmentIndex < track.segments.size(); segmentIndex++) {
        CustomDashManifestIndex.SegmentRef segment = track.segments.get(segmentIndex);
        // A segment ending exactly at the cutoff is included.
        if (segment.endTimeMs <= cutoffMs) {
          pruned.add(new PrunedSegment(trackIndex, segmentIndex, segment));
        }
      }
    }
    return pruned;
  }

  static final class PrunedSegment {
    final int trackIndex;
    final int segmentIndex;
    final CustomDashManifestIndex.SegmentRef segment;

    PrunedSegment(int trackIndex, int segmentIndex, CustomDashManifestIndex.SegmentRef segment) {
      this.trackIndex = trackIndex;
      this.segmentIndex = segmentIndex;
      this.segment = segment;
    }
  }
}
