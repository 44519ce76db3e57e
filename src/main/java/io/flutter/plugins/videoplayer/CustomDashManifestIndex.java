/*
 * Turns a DASH manifest into a flat download plan with one track per primary type. For each
 * period, it takes the first video and the first audio adaptation set that have representations,
 * and chooses the lowest positive-bitrate representation in each. Each chosen representation adds
 * its initialization and index ranges as prerequisites, and each segment adds a byte range with
 * absolute start and end times in milliseconds. Periods are appended in manifest order to the same
 * builder for their type. A type with no segments is dropped, so track indices follow video then
 * audio among the types present. The index also gathers every cache key for cleanup, and it builds
 * a CustomDashBufferedTracker whose windows match the tracks and segments by index.
 */
package io.flutter.plugins.videoplayer;

import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.annotation.OptIn;
import androidx.media3.common.C;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheSpan;
import androidx.media3.exoplayer.dash.DashSegmentIndex;
import androidx.media3.exoplayer.dash.DashUtil;
import androidx.media3.exoplayer.dash.DashWrappingSegmentIndex;
import androidx.media3.exoplayer.dash.manifest.AdaptationSet;
import androidx.media3.exoplayer.dash.manifest.DashManifest;
import androidx.media3.exoplayer.dash.manifest.Period;
import androidx.media3.exoplayer.dash.manifest.RangedUri;
import androidx.media3.exoplayer.dash.manifest.Representation;
import androidx.media3.extractor.ChunkIndex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NavigableSet;
import java.util.Set;

@OptIn(markerClass = UnstableApi.class)
final class CustomDashManifestIndex {

  /**
   * The order here fixes the order of tracks and their indices in the built index.
   */
  private static final int[] PRIMARY_TRACK_TYPES = new int[] {C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO};

  private final List<Track> tracks;
  /**
   * Kept in insertion order. From load() it also holds the asset URL itself.
   */
  private final Set<String> cacheKeys;

  private CustomDashManifestIndex(List<Track> tracks, Set<String> cacheKeys) {
    this.tracks = tracks;
    this.cacheKeys = cacheKeys;
  }

  /**
   * Performs network I/O for the manifest, plus a chunk-index load for each chosen representation
   * without an inline segment index. Any IOException propagates to the caller.
   */
  static CustomDashManifestIndex load(String assetUrl, DataSource.Factory dataSourceFactory)
      throws IOException {
    DashManifest manifest = loadManifest(assetUrl, dataSourceFactory);
    List<TrackBuilder> builders = new ArrayList<>();
    for (int trackType : PRIMARY_TRACK_TYPES) {
      builders.add(new TrackBuilder(trackType));
    }
    for (int periodIndex = 0; periodIndex < manifest.getPeriodCount(); periodIndex++) {
      Period period = manifest.getPeriod(periodIndex);
      // A period with no start time is treated as starting at 0. The start is converted to
      // microseconds to match the segment index times.
      long periodStartUs = period.startMs == C.TIME_UNSET ? 0L : period.startMs * 1000L;
      long periodDurationUs = manifest.getPeriodDurationUs(periodIndex);
      for (TrackBuilder builder : builders) {
        AdaptationSet adaptationSet = findPrimaryAdaptationSet(period, builder.type);
        if (adaptationSet == null || adaptationSet.representations.isEmpty()) {
          continue;
        }
        Representation representation =
            adaptationSet.representations.get(selectRepresentationIndex(adaptationSet.representations));
        builder.appendPeriod(assetUrl, dataSourceFactory, periodStartUs, periodDurationUs, representation);
      }
    }

    List<Track> builtTracks = new ArrayList<>();
    LinkedHashSet<String> cacheKeys = new LinkedHashSet<>();
    cacheKeys.add(assetUrl);
    for (TrackBuilder builder : builders) {
      Track track = builder.build();
      if (track == null) {
        continue;
      }
      builtTracks.add(track);
      for (CacheSpanRef prerequisite : track.prerequisites) {
        cacheKeys.add(prerequisite.cacheKey);
      }
      for (SegmentRef segment : track.segments) {
        cacheKeys.add(segment.cacheKey);
      }
    }
    return new CustomDashManifestIndex(builtTracks, cacheKeys);
  }

  /**
   * Unlike load(), this does not add an asset URL key.
   */
  static CustomDashManifestIndex createForTesting(List<Track> tracks) {
    LinkedHashSet<String> cacheKeys = new LinkedHashSet<>();
    for (Track track : tracks) {
      for (CacheSpanRef prerequisite : track.prerequisites) {
        cacheKeys.add(prerequisite.cacheKey);
      }
      for (SegmentRef segment : track.segments) {
        cacheKeys.add(segment.cacheKey);
      }
    }
    return new CustomDashManifestIndex(new ArrayList<>(tracks), cacheKeys);
  }

  static Track trackForTesting(SegmentRef... segments) {
    return new Track(
        C.TRACK_TYPE_UNKNOWN, new ArrayList<>(), new ArrayList<>(Arrays.asList(segments)));
  }

  static SegmentRef segmentForTesting(String cacheKey, long startTimeMs, long endTimeMs) {
    // Position 0, open length and no DataSpec: isCached checks such a reference to the resource's
    // end, and downloadRange skips it.
    return new SegmentRef(cacheKey, 0, C.LENGTH_UNSET, null, startTimeMs, endTimeMs);
  }

  /**
   * Picks the lowest positive bitrate. Values of 0 or less are ignored, ties keep the earlier
   * index, and 0 is returned when no bitrate is positive. For example, {0, 800000, 300000, 300000}
   * gives 2.
   */
  static int selectRepresentationIndexForTesting(int[] bitrates) {
    int bestIndex = 0;
    int bestBitrate = Integer.MAX_VALUE;
    for (int index = 0; index < bitrates.length; index++) {
      int bitrate = bitrates[index];
      if (bitrate <= 0) {
        continue;
      }
      if (bitrate < bestBitrate) {
        bestBitrate = bitrate;
        bestIndex = index;
      }
    }
    return bestBitrate == Integer.MAX_VALUE ? 0 : bestIndex;
  }

  int getTrackCount() {
    return tracks.size();
  }

  Track getTrack(int trackIndex) {
    return tracks.get(trackIndex);
  }

  Set<String> getCacheKeys() {
    // Returns a copy, so callers cannot change the index's key set.
    return new LinkedHashSet<>(cacheKeys);
  }

  /**
   * Window lists follow the same track order and segment positions as tracks, so a worker's track
   * and segment indices address the tracker directly.
   */
  CustomDashBufferedTracker createBufferedTracker() {
    List<List<CustomDashBufferedTracker.SegmentWindow>> segmentsByTrack =
        new ArrayList<>(tracks.size());
    for (Track track : tracks) {
      List<CustomDashBufferedTracker.SegmentWindow> segments =
          new ArrayList<>(track.segments.size());
      for (SegmentRef segment : track.segments) {
        segments.add(segment.toSegmentWindow());
      }
      segmentsByTrack.add(segments);
    }
    return new CustomDashBufferedTracker(segmentsByTrack);
  }

  private static int selectRepresentationIndex(List<Representation> representations) {
    int[] bitrates = new int[representations.size()];
    for (int index = 0; index < representations.size(); index++) {
      bitrates[index] = representations.get(index).format.bitrate;
    }
    return selectRepresentationIndexForTesting(bitrates);
  }

  @Nullable
  private static AdaptationSet findPrimaryAdaptationSet(Period period, int trackType) {
    for (AdaptationSet adaptationSet : period.adaptationSets) {
      if (adaptationSet.type == trackType && !adaptationSet.representations.isEmpty()) {
        return adaptationSet;
      }
    }
    return null;
  }

  /**
   * The data source is closed even when loading throws. Close errors are swallowed so they do not
   * replace the load result or its exception.
   */
  private static DashManifest loadManifest(String assetUrl, DataSource.Factory dataSourceFactory)
      throws IOException {
    DataSource dataSource = dataSourceFactory.createDataSource();
    try {
      return DashUtil.loadManifest(dataSource, Uri.parse(assetUrl));
    } finally {
      try {
        dataSource.close();
      } catch (Exception e) {
        // Ignore cleanup failure.
      }
    }
  }

  /**
   * The caller handles a null result by treating the representation as having no segment index.
   */
  private static ChunkIndex loadChunkIndex(
      DataSource.Factory dataSourceFactory, int trackType, Representation representation)
      throws IOException {
    DataSource dataSource = dataSourceFactory.createDataSource();
    try {
      return DashUtil.loadChunkIndex(dataSource, trackType, representation);
    } finally {
      try {
        dataSource.close();
      } catch (Exception e) {
        // Ignore cleanup failure.
      }
    }
  }

  static final class Track {
    final int type;
    final List<CacheSpanRef> prerequisites;
    final List<SegmentRef> segments;

    Track(int type, List<CacheSpanRef> prerequisites, List<SegmentRef> segments) {
      this.type = type;
      this.prerequisites = prerequisites;
      this.segments = segments;
    }

    /**
     * A linear scan that returns the first segment ending after the position, so a position on a
     * boundary belongs to the next segment. With segments [0, 4000) and [4000, 8000), position
     * 4000 gives 1 and position 9000 gives -1.
     */
    int findSegmentIndex(long positionMs) {
      for (int index = 0; index < segments.size(); index++) {
        if (positionMs < segments.get(index).endTimeMs) {
          return index;
        }
      }
      return -1;
    }
  }

  static class CacheSpanRef {
    final String cacheKey;
    final long position;
    final long length;
    @Nullable final DataSpec dataSpec;

    CacheSpanRef(String cacheKey, long position, long length, @Nullable DataSpec dataSpec) {
      this.cacheKey = cacheKey;
      this.position = Math.max(0L, position);
      this.length = length;
      this.dataSpec = dataSpec;
    }

    boolean isCached(Cache cache) {
      // A zero-length range counts as cached.
      if (length == 0L) {
        return true;
      }
      // An open-ended range is checked out to the resource's end.
      if (length == C.LENGTH_UNSET) {
        return VideoDiskCache.isCachedToEnd(cache, cacheKey, position);
      }
      return cache.isCached(cacheKey, position, length);
    }

    /**
     * An open-ended range removes the whole resource for its key. A bounded range removes every
     * cached span that overlaps [position, position + length), in full. For position 100 and
     * length 50, a span starting at 140 of length 20 is removed, while a span starting at 150 is
     * kept.
     */
    void removeFrom(Cache cache) {
      if (length == 0L) {
        return;
      }
      if (length == C.LENGTH_UNSET) {
        try {
          cache.removeResource(cacheKey);
        } catch (Exception ignored) {
        }
        return;
      }
      long endPosition = position + length;
      NavigableSet<CacheSpan> cachedSpans = cache.getCachedSpans(cacheKey);
      // Iterates over a copy so that removing spans does not disturb the iteration.
      for (CacheSpan span : new ArrayList<>(cachedSpans)) {
        long spanEnd = span.position + span.length;
        if (span.position >= endPosition || spanEnd <= position) {
          continue;
        }
        try {
          cache.removeSpan(span);
        } catch (Exception ignored) {
        }
      }
    }

    @Override
    public boolean equals(Object other) {
      if (this == other) {
        return true;
      }
      if (!(other instanceof CacheSpanRef)) {
        return false;
      }
      CacheSpanRef cacheSpanRef = (CacheSpanRef) other;
      return position == cacheSpanRef.position
          && length == cacheSpanRef.length
          && cacheKey.equals(cacheSpanRef.cacheKey);
    }

    @Override
    public int hashCode() {
      int result = cacheKey.hashCode();
      result = 31 * result + Long.hashCode(position);
      result = 31 * result + Long.hashCode(length);
      return result;
    }
  }

  static final class SegmentRef extends CacheSpanRef {
    final long startTimeMs;
    final long endTimeMs;

    SegmentRef(
        String cacheKey,
        long position,
        long length,
        @Nullable DataSpec dataSpec,
        long startTimeMs,
        long endTimeMs) {
      super(cacheKey, position, length, dataSpec);
      // Times are clamped so start is at least 0 and end is at least start. A start of -5 with an
      // end of -10 becomes 0 and 0.
      this.startTimeMs = Math.max(0L, startTimeMs);
      this.endTimeMs = Math.max(this.startTimeMs, endTimeMs);
    }

    CustomDashBufferedTracker.SegmentWindow toSegmentWindow() {
      return new CustomDashBufferedTracker.SegmentWindow(startTimeMs, endTimeMs);
    }
  }

  /**
   * Accumulates the prerequisites and segments of one track type across all periods.
   */
  private static final class TrackBuilder {
    final int type;
    final LinkedHashSet<CacheSpanRef> prerequisites = new LinkedHashSet<>();
    final List<SegmentRef> segments = new ArrayList<>();

    TrackBuilder(int type) {
      this.type = type;
    }

    void appendPeriod(
        String assetUrl,
        DataSource.Factory dataSourceFactory,
        long periodStartUs,
        long periodDurationUs,
        Representation representation)
        throws IOException {
      // Uses the representation's first base URL, or the asset URL when it has none.
      String representationUri = representation.baseUrls.isEmpty() ? assetUrl : representation.baseUrls.get(0).url;
      RangedUri initializationUri = representation.getInitializationUri();
      if (initializationUri != null) {
        prerequisites.add(createCacheSpanRef(representation, representationUri, initializationUri));
      }
      RangedUri indexUri = representation.getIndexUri();
      if (indexUri != null) {
        prerequisites.add(createCacheSpanRef(representation, representationUri, indexUri));
      }

      DashSegmentIndex segmentIndex = representation.getIndex();
      // Without an inline index, the index is loaded from the media over the network and wrapped
      // with the representation's presentation time offset.
      if (segmentIndex == null) {
        ChunkIndex chunkIndex = loadChunkIndex(dataSourceFactory, type, representation);
        if (chunkIndex != null) {
          segmentIndex = new DashWrappingSegmentIndex(chunkIndex, representation.presentationTimeOffsetUs);
        }
      }
      if (segmentIndex == null) {
        return;
      }

      long segmentCount = segmentIndex.getSegmentCount(periodDurationUs);
      // Empty or unbounded indexes contribute no segments. Prerequisites already added for this
      // period stay.
      if (segmentCount <= 0 || segmentCount == DashSegmentIndex.INDEX_UNBOUNDED) {
        return;
      }
      long firstSegmentNumber = segmentIndex.getFirstSegmentNum();
      for (long segmentNumber = firstSegmentNumber; segmentNumber < firstSegmentNumber + segmentCount; segmentNumber++) {
        RangedUri segmentUri = segmentIndex.getSegmentUrl(segmentNumber);
        CacheSpanRef segmentRef = createCacheSpanRef(representation, representationUri, segmentUri);
        // Segment times are relative to their period, so the period start makes them absolute.
        long segmentStartUs = periodStartUs + segmentIndex.getTimeUs(segmentNumber);
        long segmentEndUs = segmentStartUs + segmentIndex.getDurationUs(segmentNumber, periodDurationUs);
        segments.add(
            new SegmentRef(
                segmentRef.cacheKey,
                segmentRef.position,
                segmentRef.length,
                segmentRef.dataSpec,
                usToMs(segmentStartUs),
                usToMs(segmentEndUs)));
      }
    }

    @Nullable
    Track build() {
      // Prerequisites alone do not make a track, so a type without segments is dropped.
      if (segments.isEmpty()) {
        return null;
      }
      return new Track(type, new ArrayList<>(prerequisites), new ArrayList<>(segments));
    }

    private static CacheSpanRef createCacheSpanRef(
        Representation representation, String representationUri, RangedUri rangedUri) {
      DataSpec dataSpec = DashUtil.buildDataSpec(representation, representationUri, rangedUri, /* flags= */ 0);
      // The key comes from the DataSpec key, then DashUtil.resolveCacheKey, and finally the
      // request URI string.
      String cacheKey = dataSpec.key != null ? dataSpec.key : DashUtil.resolveCacheKey(representation, rangedUri);
      if (cacheKey == null || cacheKey.isEmpty()) {
        cacheKey = dataSpec.uri.toString();
      }
      return new CacheSpanRef(cacheKey, dataSpec.position, dataSpec.length, dataSpec);
    }

    private static long usToMs(long us) {
      // TIME_UNSET passes through here, but SegmentRef later clamps it to 0. Other values are
      // truncated to milliseconds and clamped at 0, so 1999 microseconds becomes 1.
      if (us == C.TIME_UNSET) {
        return C.TIME_UNSET;
      }
      return Math.max(0L, us / 1000L);
    }
  }
}
