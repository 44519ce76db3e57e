/*
 * Holds a fixed list of segment time windows for each track, with per-segment completion flags and
 * partial byte counts sized once in the constructor. Callers report readiness and download
 * progress by track and segment index, and out-of-range indexes are ignored. getBufferedPositionMs
 * takes the smallest buffered position across all tracks, so the slowest track bounds the result.
 * A result of -1 means unknown: there are no tracks, a track is not ready, or a track has nothing
 * downloaded at the position.
 */
package io.flutter.plugins.videoplayer;

import java.util.ArrayList;
import java.util.List;

/** Estimates DASH buffered playback position from complete and partial segment downloads. */
final class CustomDashBufferedTracker {
  static final class SegmentWindow {
    final long startMs;
    final long endMs;

    SegmentWindow(long startMs, long endMs) {
      // Negative starts clamp to 0 and ends below the start are raised to it, so every window has
      // a non-negative duration.
      this.startMs = Math.max(0L, startMs);
      this.endMs = Math.max(this.startMs, endMs);
    }
  }

  private final List<List<SegmentWindow>> trackSegments;
  private final boolean[] prerequisitesReady;
  private final boolean[][] segmentCompleted;
  private final long[][] segmentBytesDownloaded;
  private final long[][] segmentContentLengths;

  CustomDashBufferedTracker(List<List<SegmentWindow>> trackSegments) {
    // The outer list and each inner list are copied, so later changes to the caller's lists cannot
    // shift the indexes the arrays rely on.
    this.trackSegments = new ArrayList<>(trackSegments.size());
    prerequisitesReady = new boolean[trackSegments.size()];
    segmentCompleted = new boolean[trackSegments.size()][];
    segmentBytesDownloaded = new long[trackSegments.size()][];
    segmentContentLengths = new long[trackSegments.size()][];
    for (int trackIndex = 0; trackIndex < trackSegments.size(); trackIndex++) {
      List<SegmentWindow> segments = trackSegments.get(trackIndex);
      this.trackSegments.add(new ArrayList<>(segments));
      int segmentCount = segments.size();
      segmentCompleted[trackIndex] = new boolean[segmentCount];
      segmentBytesDownloaded[trackIndex] = new long[segmentCount];
      segmentContentLengths[trackIndex] = new long[segmentCount];
    }
  }

  void markTrackPrerequisitesReady(int trackIndex) {
    if (!isValidTrackIndex(trackIndex)) {
      return;
    }
    prerequisitesReady[trackIndex] = true;
  }

  void markSegmentProgress(
      int trackIndex, int segmentIndex, long bytesDownloaded, long contentLength) {
    if (!isValidSegmentIndex(trackIndex, segmentIndex)) {
      return;
    }
    long normalizedContentLength = Math.max(0, contentLength);
    long normalizedBytesDownloaded = Math.max(0, bytesDownloaded);
    // Bytes reaching a known length count as completion. With a length of 0 the bytes are stored
    // but can never produce an estimate.
    if (normalizedContentLength > 0 && normalizedBytesDownloaded >= normalizedContentLength) {
      markSegmentComplete(trackIndex, segmentIndex);
      return;
    }
    segmentBytesDownloaded[trackIndex][segmentIndex] = normalizedBytesDownloaded;
    segmentContentLengths[trackIndex][segmentIndex] = normalizedContentLength;
  }

  void markSegmentComplete(int trackIndex, int segmentIndex) {
    if (!isValidSegmentIndex(trackIndex, segmentIndex)) {
      return;
    }
    segmentCompleted[trackIndex][segmentIndex] = true;
    // Byte counts are zeroed because a completed segment is judged by its flag alone.
    segmentBytesDownloaded[trackIndex][segmentIndex] = 0;
    segmentContentLengths[trackIndex][segmentIndex] = 0;
  }

  void clearSegment(int trackIndex, int segmentIndex) {
    if (!isValidSegmentIndex(trackIndex, segmentIndex)) {
      return;
    }
    segmentCompleted[trackIndex][segmentIndex] = false;
    segmentBytesDownloaded[trackIndex][segmentIndex] = 0;
    segmentContentLengths[trackIndex][segmentIndex] = 0;
  }

  long getBufferedPositionMs(long positionMs, long trackFrontierMs) {
    if (trackSegments.isEmpty()) {
      return -1L;
    }
    positionMs = Math.max(0L, positionMs);
    long bufferedPositionMs = Long.MAX_VALUE;
    for (int trackIndex = 0; trackIndex < trackSegments.size(); trackIndex++) {
      if (!prerequisitesReady[trackIndex]) {
        return -1L;
      }
      long trackBufferedPositionMs = getTrackBufferedPositionMs(trackIndex, positionMs);
      if (trackBufferedPositionMs < 0L) {
        return -1L;
      }
      bufferedPositionMs = Math.min(bufferedPositionMs, trackBufferedPositionMs);
    }
    if (bufferedPositionMs == Long.MAX_VALUE) {
      return -1L;
    }
    // A positive frontier caps the result; 0 or below means no cap.
    return trackFrontierMs > 0L ? Math.min(bufferedPositionMs, trackFrontierMs) : bufferedPositionMs;
  }

  /**
   * Starts at the segment holding the position and advances across completed segments, stopping at
   * the first incomplete one, whose partial estimate may extend the result. Example: segments
   * [0,4000] complete and [4000,8000] half downloaded, position 1000: the first gives 4000 and the
   * second estimates 6000, so the result is 6000.
   */
  private long getTrackBufferedPositionMs(int trackIndex, long positionMs) {
    List<SegmentWindow> segments = trackSegments.get(trackIndex);
    if (segments.isEmpty()) {
      // A track without segments, or a position past its last segment, reports the position
      // itself.
      return positionMs;
    }
    int segmentIndex = findSegmentIndex(segments, positionMs);
    if (segmentIndex < 0) {
      return positionMs;
    }

    long bufferedPositionMs = -1L;
    while (segmentIndex < segments.size()) {
      SegmentWindow segment = segments.get(segmentIndex);
      if (segmentCompleted[trackIndex][segmentIndex]) {
        bufferedPositionMs = Math.max(bufferedPositionMs, Math.max(positionMs, segment.endMs));
        segmentIndex++;
        continue;
      }
      long partialBufferedPositionMs =
          estimatePartialBufferedPositionMs(
              segment,
              segmentBytesDownloaded[trackIndex][segmentIndex],
              segmentContentLengths[trackIndex][segmentIndex],
              positionMs);
      if (partialBufferedPositionMs > bufferedPositionMs) {
        bufferedPositionMs = partialBufferedPositionMs;
      }
      break;
    }
    return bufferedPositionMs;
  }

  private static long estimatePartialBufferedPositionMs(
      SegmentWindow segment, long bytesDownloaded, long contentLength, long positionMs) {
    if (bytesDownloaded <= 0 || contentLength <= 0) {
      return -1L;
    }
    bytesDownloaded = Math.min(bytesDownloaded, contentLength);
    long segmentDurationMs = Math.max(0L, segment.endMs - segment.startMs);
    if (segmentDurationMs <= 0L) {
      return -1L;
    }

    // Assumes bytes map evenly to time, e.g. 250 of 1000 bytes in a 4000 ms segment starting at
    // 8000 gives 9000. Multiplying before dividing keeps precision.
    long estimatedDurationMs = segmentDurationMs * bytesDownloaded / contentLength;
    long estimatedEndMs = segment.startMs + estimatedDurationMs;
    // An estimate that rounds to no progress, such as 1 byte of a huge segment, counts as nothing
    // buffered.
    return estimatedEndMs <= segment.startMs
        ? -1L
        : Math.max(positionMs, Math.min(estimatedEndMs, segment.endMs));
  }

  private static int findSegmentIndex(List<SegmentWindow> segments, long positionMs) {
    for (int index = 0; index < segments.size(); index++) {
      // Picks the first segment that ends after the position, so a position in a gap before a
      // segment selects that segment.
      if (positionMs < segments.get(index).endMs) {
        return index;
      }
    }
    return -1;
  }

  private boolean isValidTrackIndex(int trackIndex) {
    return trackIndex >= 0 && trackIndex < trackSegments.size();
  }

  private boolean isValidSegmentIndex(int trackIndex, int segmentIndex) {
    return isValidTrackIndex(trackIndex)
        && segmentIndex >= 0
        && segmentIndex < trackSegments.get(trackIndex).size();
  }
}
