/*
 * Keeps a list of disjoint ranges in start order. addRange folds a new range together with every
 * neighbour within the tolerance. getContiguousEndMs scans from the front to find how far loaded
 * data reaches from a position. All three methods synchronize on the instance.
 */
package io.flutter.plugins.videoplayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks loaded playback-time ranges, merging ranges that lie within a small tolerance of each
 * other.
 */
final class BufferedRangeTracker {
  private static final long MERGE_TOLERANCE_MS = 1_000;

  private final List<Range> ranges = new ArrayList<>();

  public synchronized void addRange(long startMs, long endMs) {
    startMs = Math.max(0, startMs);
    endMs = Math.max(startMs, endMs);
    // Inverted input collapses to empty and is dropped, e.g. (500, 200) becomes (500, 500).
    if (endMs <= startMs) {
      return;
    }

    Range newRange = new Range(startMs, endMs);
    int insertionIndex = 0;
    while (insertionIndex < ranges.size()
        && ranges.get(insertionIndex).endMs + MERGE_TOLERANCE_MS < newRange.startMs) {
      insertionIndex++;
    }

    // With the 1000 ms tolerance, an existing [0,2000] and a new [2800,4000] merge into [0,4000],
    // since the 800 ms gap is within tolerance.
    while (insertionIndex < ranges.size()
        && ranges.get(insertionIndex).startMs - MERGE_TOLERANCE_MS <= newRange.endMs) {
      Range existing = ranges.remove(insertionIndex);
      newRange.startMs = Math.min(newRange.startMs, existing.startMs);
      newRange.endMs = Math.max(newRange.endMs, existing.endMs);
    }
    ranges.add(insertionIndex, newRange);
  }

  public synchronized long getContiguousEndMs(long positionMs) {
    positionMs = Math.max(0, positionMs);
    for (Range range : ranges) {
      if (positionMs + MERGE_TOLERANCE_MS < range.startMs) {
        return -1;
      }
      // Answers with the later of the range end and the position, e.g. position 2500 against
      // [0,2000] returns 2500.
      if (positionMs >= range.startMs - MERGE_TOLERANCE_MS
          && positionMs <= range.endMs + MERGE_TOLERANCE_MS) {
        return Math.max(range.endMs, positionMs);
      }
    }
    return -1;
  }

  public synchronized void clear() {
    ranges.clear();
  }

  private static final class Range {
    long startMs;
    long endMs;

    Range(long startMs, long endMs) {
      this.startMs = startMs;
      this.endMs = endMs;
    }
  }
}
