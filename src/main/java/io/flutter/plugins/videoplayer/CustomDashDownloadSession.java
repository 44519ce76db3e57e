/*
 * Prefetches a DASH asset into a media cache in the background, so that a player can later read
 * from the cache. A bootstrap thread loads the manifest index and builds a buffered-progress
 * tracker and a cache pruner. It publishes them under the lock and then starts one worker thread
 * per track. Start, resume, pause, stop, seeks and large position jumps all bump a shared
 * generation counter and wake waiting threads. A worker drops its pass as soon as the generation
 * it captured is no longer current. Each pass caches the track's prerequisites, then its segments
 * from the anchor onward, reporting progress to the tracker and pruning data that lies behind the
 * position.
 */
package io.flutter.plugins.videoplayer;

import androidx.annotation.Nullable;
import androidx.annotation.OptIn;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.CacheWriter;

import java.io.IOException;
import java.io.InterruptedIOException;

@OptIn(markerClass = UnstableApi.class)
final class CustomDashDownloadSession {
  /**
   * Passed to CustomDashCacheGc as its keep-behind window, in milliseconds.
   */
  private static final long KEEP_BEHIND_MS = 30_000L;
  /**
   * A plain position update restarts the workers only when it moves more than this from the last
   * requested position. With a last position of 60000, an update to 70000 keeps the current pass,
   * and one to 76000 restarts it. Because every update overwrites the stored position, small steps
   * never add up to a restart.
   */
  private static final long ANCHOR_RESCHEDULE_THRESHOLD_MS = 15_000L;
  private static final long RETRY_DELAY_MS = 750L;

  private final String assetUrl;
  private final DataSource.Factory upstreamDataSourceFactory;
  private final Cache cache;
  private final CacheDataSource.Factory cacheDataSourceFactory;
  /**
   * Guards the started, paused, released, anchor and generation fields. Workers wait on it and are
   * woken with notifyAll.
   */
  private final Object lock = new Object();

  @Nullable private Thread bootstrapThread;
  /**
   * These fields are volatile so getBufferedPositionMs and removeCachedContent can read them
   * without taking the lock. They stay null until bootstrap publishes them together.
   */
  @Nullable private volatile CustomDashManifestIndex manifestIndex;
  @Nullable private volatile CustomDashBufferedTracker bufferedTracker;
  @Nullable private volatile CustomDashCacheGc cacheGc;
  @Nullable private volatile TrackWorker[] trackWorkers;
  private boolean started;
  private boolean paused;
  private boolean released;
  private boolean anchorInitialized;
  /**
   * Any pass that captured a different value is stale and gets abandoned by ensureGeneration.
   */
  private int generation;
  /**
   * Starts at 0, so a pass that begins before any position update downloads from the first
   * segment.
   */
  private long requestedAnchorMs;

  CustomDashDownloadSession(
      String assetUrl, DataSource.Factory upstreamDataSourceFactory, Cache cache) {
    this.assetUrl = assetUrl;
    this.upstreamDataSourceFactory = upstreamDataSourceFactory;
    this.cache = cache;
    // FLAG_IGNORE_CACHE_ON_ERROR makes reads bypass the cache after a cache error instead of
    // failing the download.
    this.cacheDataSourceFactory =
        new CacheDataSource.Factory()
            .setCache(cache)
            .setUpstreamDataSourceFactory(upstreamDataSourceFactory)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
  }

  /**
   * Starts the session, or resumes it after pause() with a fresh pass from the anchor.
   */
  void start() {
    // Released is terminal. A repeated start() while running does nothing. A start() after pause()
    // bumps the generation, so workers begin a new pass from the current anchor.
    synchronized (lock) {
      if (released) {
        return;
      }
      if (started) {
        if (paused) {
          paused = false;
          generation++;
          lock.notifyAll();
        }
        return;
      }
      started = true;
    }
    // The started flag set above ensures this thread is created at most once per session.
    bootstrapThread = new Thread(this::bootstrap, "CustomDashBootstrap");
    bootstrapThread.start();
  }

  /**
   * Irreversible. Waiting workers wake, see released and exit. A bootstrap still loading will see
   * released and not publish or start workers. In-flight writes are cancelled outside the lock so
   * the lock is not held during I/O.
   */
  void stop() {
    TrackWorker[] workers;
    Thread bootstrapThread;
    synchronized (lock) {
      if (released) {
        return;
      }
      released = true;
      generation++;
      workers = trackWorkers;
      bootstrapThread = this.bootstrapThread;
      lock.notifyAll();
    }
    if (workers != null) {
      for (TrackWorker worker : workers) {
        worker.cancelActiveDownload();
      }
    }
    if (bootstrapThread != null) {
      bootstrapThread.interrupt();
    }
  }

  /**
   * Cancels the downloads in flight and holds the workers until start() resumes the session.
   */
  void pause() {
    TrackWorker[] workers;
    synchronized (lock) {
      if (released || paused) {
        return;
      }
      // Workers that loop back will sleep in the wait loop on paused. The generation bump makes
      // any running pass fail its next ensureGeneration check.
      paused = true;
      generation++;
      workers = trackWorkers;
    }
    if (workers != null) {
      for (TrackWorker worker : workers) {
        worker.cancelActiveDownload();
      }
    }
  }

  void seekTo(long positionMs) {
    // A seek always restarts the workers, even to a nearby position.
    updateAnchor(positionMs, true);
  }

  void updatePlaybackPosition(long positionMs) {
    updateAnchor(positionMs, false);
  }

  long getBufferedPositionMs(long positionMs, long durationMs) {
    CustomDashBufferedTracker tracker = bufferedTracker;
    if (tracker == null) {
      // Returns -1 until bootstrap has published a tracker, including when bootstrap failed.
      return -1L;
    }
    return tracker.getBufferedPositionMs(positionMs, durationMs);
  }

  void removeCachedContent() {
    CustomDashCacheGc gc = cacheGc;
    if (gc != null) {
      gc.clearAll();
      return;
    }
    // Before bootstrap succeeds there is no per-segment key list, so only the resource keyed by
    // the asset URL is removed.
    try {
      cache.removeResource(assetUrl);
    } catch (Exception e) {
      // Ignore cleanup failure.
    }
  }

  /**
   * All loading and object creation happen outside the lock. If the manifest has no usable tracks
   * or loading throws, nothing is published, workers never start and the session stays inert.
   */
  private void bootstrap() {
    try {
      CustomDashManifestIndex index =
          CustomDashManifestIndex.load(assetUrl, upstreamDataSourceFactory);
      if (index.getTrackCount() == 0) {
        return;
      }
      CustomDashBufferedTracker tracker = index.createBufferedTracker();
      CustomDashCacheGc gc = new CustomDashCacheGc(cache, index, KEEP_BEHIND_MS);
      TrackWorker[] workers = new TrackWorker[index.getTrackCount()];
      for (int i = 0; i < workers.length; i++) {
        workers[i] = new TrackWorker(i);
      }
      synchronized (lock) {
        if (released) {
          return;
        }
        manifestIndex = index;
        bufferedTracker = tracker;
        cacheGc = gc;
        trackWorkers = workers;
        lock.notifyAll();
      }
      // Workers start only after publication, so their first wait check already sees the index and
      // tracker.
      for (TrackWorker worker : workers) {
        worker.start();
      }
    } catch (Exception e) {
      // Ignore bootstrap failure and leave the session inert.
    }
  }

  private void updateAnchor(long positionMs, boolean force) {
    CustomDashCacheGc gc;
    CustomDashBufferedTracker tracker;
    TrackWorker[] workers = null;
    synchronized (lock) {
      if (released) {
        return;
      }
      long normalizedPositionMs = Math.max(0L, positionMs);
      // force is set for seeks. The first update always invalidates, because the initial anchor of
      // 0 was never requested.
      boolean shouldInvalidate =
          force
              || !anchorInitialized
              || normalizedPositionMs + ANCHOR_RESCHEDULE_THRESHOLD_MS < requestedAnchorMs
              || normalizedPositionMs > requestedAnchorMs + ANCHOR_RESCHEDULE_THRESHOLD_MS;
      requestedAnchorMs = normalizedPositionMs;
      anchorInitialized = true;
      gc = cacheGc;
      tracker = bufferedTracker;
      if (shouldInvalidate) {
        generation++;
        workers = trackWorkers;
        lock.notifyAll();
      }
    }
    // Pruning runs on every update, even one that keeps the current pass. It uses the raw position
    // rather than the clamped one.
    pruneCache(gc, tracker, positionMs);
    if (workers != null) {
      for (TrackWorker worker : workers) {
        worker.cancelActiveDownload();
      }
    }
  }

  private void pruneCache(
      @Nullable CustomDashCacheGc gc,
      @Nullable CustomDashBufferedTracker tracker,
      long positionMs) {
    if (gc == null || tracker == null) {
      return;
    }
    // Each segment the pruner deleted is also cleared in the tracker, so the buffered position
    // does not count data that is gone.
    for (CustomDashCacheGc.PrunedSegment prunedSegment : gc.prune(positionMs)) {
      tracker.clearSegment(prunedSegment.trackIndex, prunedSegment.segmentIndex);
    }
  }

  private boolean isGenerationCurrent(int expectedGeneration) {
    synchronized (lock) {
      return !released && generation == expectedGeneration;
    }
  }

  private final class TrackWorker implements Runnable {
    private final int trackIndex;
    @Nullable private Thread thread;
    /**
     * The generation of the last finished pass. It is MIN_VALUE before the first pass and after a
     * failed one, so the wait loop lets a new pass run at once unless the session is paused or
     * released.
     */
    private int observedGeneration = Integer.MIN_VALUE;
    /**
     * Volatile because cancelActiveDownload reads it from other threads.
     */
    @Nullable private volatile CacheWriter activeWriter;

    TrackWorker(int trackIndex) {
      this.trackIndex = trackIndex;
    }

    void start() {
      thread = new Thread(this, "CustomDashTrack-" + trackIndex);
      thread.start();
    }

    /**
     * Cancelling the writer stops an ongoing cache() call. The interrupt wakes a worker that is
     * sleeping before a retry or waiting on the lock, which then rechecks its wait conditions.
     */
    void cancelActiveDownload() {
      CacheWriter writer = activeWriter;
      if (writer != null) {
        writer.cancel();
      }
      Thread thread = this.thread;
      if (thread != null) {
        thread.interrupt();
      }
    }

    @Override
    public void run() {
      while (true) {
        CustomDashManifestIndex index;
        CustomDashBufferedTracker tracker;
        int currentGeneration;
        long anchorMs;
        synchronized (lock) {
          // Sleeps while paused, and until the index is published and the generation differs from
          // the last completed pass.
          while (!released
              && (paused
                  || manifestIndex == null
                  || bufferedTracker == null
                  || generation == observedGeneration)) {
            try {
              lock.wait();
            } catch (InterruptedException e) {
              if (released) {
                return;
              }
            }
          }
          if (released) {
            return;
          }
          index = manifestIndex;
          tracker = bufferedTracker;
          currentGeneration = generation;
          anchorMs = requestedAnchorMs;
        }
        if (index == null || tracker == null) {
          observedGeneration = Integer.MIN_VALUE;
          continue;
        }

        try {
          downloadTrack(index, tracker, currentGeneration, anchorMs);
          // Recording the finished generation makes the worker sleep until the next bump instead
          // of repeating the same pass.
          observedGeneration = currentGeneration;
          continue;
        } catch (InterruptedIOException | InterruptedException e) {
          // A generation change also lands here, as the InterruptedException from
          // ensureGeneration. Clearing the interrupt flag lets the retry sleep below run its full
          // delay, so even an intended restart waits RETRY_DELAY_MS first.
          Thread.interrupted();
        } catch (IOException e) {
          // Retried after a short delay below.
        }
        observedGeneration = Integer.MIN_VALUE;
        try {
          Thread.sleep(RETRY_DELAY_MS);
        } catch (InterruptedException ignored) {
          if (released) {
            return;
          }
        }
      }
    }

    /**
     * Prerequisites such as initialization and index ranges are cached before any segment, and the
     * tracker is told once they are ready. Segments are then fetched in order from the one that
     * contains the anchor. The generation is checked before each range, so a stale pass stops at
     * the next boundary.
     */
    private void downloadTrack(
        CustomDashManifestIndex index,
        CustomDashBufferedTracker tracker,
        int currentGeneration,
        long anchorMs)
        throws IOException, InterruptedException {
      CustomDashManifestIndex.Track track = index.getTrack(trackIndex);
      for (CustomDashManifestIndex.CacheSpanRef prerequisite : track.prerequisites) {
        ensureGeneration(currentGeneration);
        if (!prerequisite.isCached(cache)) {
          downloadRange(prerequisite, null);
        }
      }
      tracker.markTrackPrerequisitesReady(trackIndex);

      int startIndex = track.findSegmentIndex(anchorMs);
      // -1 means the anchor lies at or past the end of the last segment, so this pass caches
      // nothing beyond the prerequisites.
      if (startIndex < 0) {
        return;
      }
      for (int segmentIndex = startIndex; segmentIndex < track.segments.size(); segmentIndex++) {
        ensureGeneration(currentGeneration);
        CustomDashManifestIndex.SegmentRef segment = track.segments.get(segmentIndex);
        // Already-cached segments are only marked complete, so resuming a pass does not download
        // them again.
        if (segment.isCached(cache)) {
          tracker.markSegmentComplete(trackIndex, segmentIndex);
          continue;
        }
        // An effectively final copy of the loop index for use in the lambda.
        int progressSegmentIndex = segmentIndex;
        downloadRange(
            segment,
            (requestLength, bytesCached, newBytesCached) -> {
              // When CacheWriter reports an unknown request length, the segment's own declared
              // length is used as the total.
              long completedLength = requestLength > 0 ? requestLength : segment.length;
              tracker.markSegmentProgress(
                  trackIndex, progressSegmentIndex, bytesCached, completedLength);
            });
        tracker.markSegmentComplete(trackIndex, segmentIndex);
        // Prunes relative to the anchor captured at the start of the pass, not the live position.
        pruneCache(cacheGc, tracker, anchorMs);
      }
    }

    private void downloadRange(
        CustomDashManifestIndex.CacheSpanRef cacheSpanRef,
        @Nullable CacheWriter.ProgressListener progressListener)
        throws IOException, InterruptedException {
      DataSpec dataSpec = cacheSpanRef.dataSpec;
      // References without a DataSpec are skipped and nothing is downloaded for them.
      if (dataSpec == null) {
        return;
      }
      CacheWriter cacheWriter =
          new CacheWriter(
              cacheDataSourceFactory.createDataSourceForDownloading(),
              dataSpec,
              /* temporaryBuffer= */ null,
              progressListener);
      activeWriter = cacheWriter;
      try {
        cacheWriter.cache();
      } finally {
        // Clears the field only if it still holds this writer.
        if (activeWriter == cacheWriter) {
          activeWriter = null;
        }
      }
    }

    private void ensureGeneration(int expectedGeneration) throws InterruptedException {
      if (!isGenerationCurrent(expectedGeneration)) {
        // Thrown as InterruptedException so run() handles a generation change like a cancellation.
        throw new InterruptedException("DASH download generation changed");
      }
    }
  }
}
