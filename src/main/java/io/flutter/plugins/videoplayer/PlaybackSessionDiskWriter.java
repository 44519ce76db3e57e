/*
 * Writes a playing stream to disk ahead of the playhead, with at most one writer active per
 * process; start() pauses the previous one. DASH streams hand all work to
 * CustomDashDownloadSession. Other streams run one PreCacheHelper task at a time over a window
 * that begins where buffered data ends, 90 s long for HLS and 15 s otherwise. The task listener
 * records cached ranges in the BufferedRangeTracker and chains the next window on completion.
 * estimateBufferedPositionMs(), polled by the player, both reports progress and schedules work,
 * and seekTo() forces a new window. Per-writer state is guarded by lock, and task tokens discard
 * callbacks from replaced tasks.
 */
package io.flutter.plugins.videoplayer;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.exoplayer.source.preload.PreCacheHelper;

import java.io.IOException;
import java.util.Set;

public final class PlaybackSessionDiskWriter {

  private static final long ADAPTIVE_CHUNK_MS = 15_000L;
  private static final long HLS_CHUNK_MS = 90_000L;
  private static final long MIN_CHUNK_MS = 15_000L;
  /**
   * Margin in ms: a start this close to the end stops caching, and a start this close outside the
   * current window keeps the running task.
   */
  private static final long END_GUARD_MS = 1_000L;
  /**
   * Minimum gap in ms between unforced task starts.
   */
  private static final long RESCHEDULE_DEBOUNCE_MS = 350L;

  private static final Object ACTIVE_LOCK = new Object();
  /**
   * Guarded by ACTIVE_LOCK; at most one writer caches at a time.
   */
  private static PlaybackSessionDiskWriter activeWriter;

  private final Context appContext;
  private final String assetUrl;
  private final Cache cache;
  private final MediaItem mediaItem;
  private final DataSource.Factory upstreamDataSourceFactory;
  private final BufferedRangeTracker bufferedRangeTracker = new BufferedRangeTracker();
  private final HlsPlaybackIndex hlsPlaybackIndex;
  private final CustomDashDownloadSession dashDownloadSession;
  private final boolean isHlsStream;
  private final boolean isDashStream;

  private final Object lock = new Object();

  private long lastKnownPositionMs;
  private long lastKnownDurationMs = C.TIME_UNSET;

  private long currentTaskStartMs = -1L;
  private long currentTaskDurationMs = 0L;
  /**
   * Bumped for each task; listener callbacks carrying an older token are ignored.
   */
  private int currentTaskToken = 0;
  private PreCacheHelper helper;
  private boolean active;
  private boolean released;
  private long lastScheduleAtMs = 0L;

  public PlaybackSessionDiskWriter(
      Context context,
      String assetUrl,
      MediaItem mediaItem,
      DataSource.Factory upstreamDataSourceFactory,
      boolean isHlsStream) {
    this.appContext = context.getApplicationContext();
    this.assetUrl = assetUrl;
    this.mediaItem = mediaItem;
    this.upstreamDataSourceFactory = upstreamDataSourceFactory;
    this.isHlsStream = isHlsStream;
    this.cache = VideoDiskCache.getInstance(appContext);

    // DASH is detected from the item's MIME type or the URL; when it is, the DASH session handles
    // the caching and the HLS index is never started.
    boolean dashStream =
        "application/dash+xml".equals(
                mediaItem.localConfiguration != null
                    ? mediaItem.localConfiguration.mimeType
                    : null)
            || isDashUrl(assetUrl);
    this.isDashStream = dashStream;

    this.hlsPlaybackIndex =
        isHlsStream ? new HlsPlaybackIndex(assetUrl, upstreamDataSourceFactory, cache) : null;
    this.dashDownloadSession =
        dashStream ? new CustomDashDownloadSession(assetUrl, upstreamDataSourceFactory, cache) : null;
  }

  /**
   * Pauses any other active writer before taking its place. For non-DASH streams no chunk starts
   * here; the first one is scheduled by a later estimate or seek once a positive duration is
   * known.
   */
  public void start() {
    synchronized (ACTIVE_LOCK) {
      if (activeWriter != null && activeWriter != this) {
        activeWriter.pauseActiveWork();
      }
      activeWriter = this;
    }
    synchronized (lock) {
      active = true;
    }
    if (dashDownloadSession != null) {
      dashDownloadSession.start();
    } else if (hlsPlaybackIndex != null) {
      hlsPlaybackIndex.prepareAsync();
    }
  }

  /**
   * For non-DASH streams, forces a new task at the new position, bypassing both the window check
   * and the debounce.
   */
  public void seekTo(long positionMs) {
    synchronized (lock) {
      if (released) {
        return;
      }
      lastKnownPositionMs = Math.max(0L, positionMs);
      if (isDashStream) {
        if (dashDownloadSession != null) {
          dashDownloadSession.seekTo(lastKnownPositionMs);
        }
        return;
      }
      maybeContinueLocked(true);
    }
  }

  /**
   * Records the position and any positive duration, then returns the displayed buffered end (-1
   * when released or nothing is buffered). For non-DASH streams it may then schedule the next
   * chunk.
   */
  public long estimateBufferedPositionMs(long durationMs, long positionMs) {
    synchronized (lock) {
      if (released) {
        return -1L;
      }
      if (durationMs > 0) {
        lastKnownDurationMs = durationMs;
      }
      lastKnownPositionMs = Math.max(0L, positionMs);
      if (dashDownloadSession != null) {
        dashDownloadSession.updatePlaybackPosition(lastKnownPositionMs);
        return dashDownloadSession.getBufferedPositionMs(lastKnownPositionMs, lastKnownDurationMs);
      }
      long bufferedAfter = computeDisplayedBufferedPositionLocked();
      maybeContinueLocked(false);
      return bufferedAfter;
    }
  }

  /**
   * Runs only once; cached data is removed after the lock is dropped, so disk removal does not
   * hold up other methods waiting on it.
   */
  public void release(boolean removeCache) {
    synchronized (lock) {
      if (released) {
        return;
      }
      released = true;
      active = false;
      if (dashDownloadSession != null) {
        dashDownloadSession.stop();
      } else {
        stopCurrentTaskLocked();
      }
      bufferedRangeTracker.clear();
    }
    if (removeCache) {
      removeCachedContent();
    }
    synchronized (ACTIVE_LOCK) {
      if (activeWriter == this) {
        activeWriter = null;
      }
    }
  }

  /**
   * Pausing leaves the writer unreleased, so a later start() resumes it.
   */
  public static void cancelActive() {
    synchronized (ACTIVE_LOCK) {
      if (activeWriter != null) {
        activeWriter.pauseActiveWork();
      }
    }
  }

  private void pauseActiveWork() {
    synchronized (lock) {
      active = false;
      if (dashDownloadSession != null) {
        dashDownloadSession.pause();
      } else {
        stopCurrentTaskLocked();
      }
    }
    synchronized (ACTIVE_LOCK) {
      if (activeWriter == this) {
        activeWriter = null;
      }
    }
  }

  /**
   * Example, non-HLS: position 30000, buffered to 45000 and duration 600000 give start 45000 and
   * chunk 15000. A running task over 45000–60000 keeps going, because 45000 lies within
   * 44000–61000. With duration 50000 and start 49500, caching stops.
   */
  private void maybeContinueLocked(boolean force) {
    if (dashDownloadSession != null
        || !active
        || released
        || lastKnownDurationMs == C.TIME_UNSET
        || lastKnownDurationMs <= 0) {
      return;
    }

    long startMs = resolveNextStartLocked(lastKnownPositionMs);
    if (startMs >= lastKnownDurationMs - END_GUARD_MS) {
      stopCurrentTaskLocked();
      return;
    }

    // The 15 s floor wins near the end: 5000 ms remaining still requests 15000.
    long chunkDurationMs =
        Math.max(
            MIN_CHUNK_MS, Math.min(resolveChunkDurationMs(), lastKnownDurationMs - startMs));
    long taskEndMs = currentTaskStartMs + currentTaskDurationMs;
    boolean needsNewTask =
        force
            || helper == null
            || startMs + END_GUARD_MS < currentTaskStartMs
            || startMs > taskEndMs + END_GUARD_MS;
    if (!needsNewTask) {
      return;
    }

    long nowMs = SystemClock.elapsedRealtime();
    if (!force && nowMs - lastScheduleAtMs < RESCHEDULE_DEBOUNCE_MS) {
      return;
    }
    startTaskLocked(startMs, chunkDurationMs);
  }

  private long resolveNextStartLocked(long positionMs) {
    long bufferedEndMs = computeBufferedPositionLocked(positionMs);
    if (bufferedEndMs > positionMs) {
      return bufferedEndMs;
    }
    return positionMs;
  }

  /**
   * C.TIME_UNSET is negative, so a missing HLS figure loses to the tracker's in Math.max; -1 means
   * nothing is buffered past positionMs.
   */
  private long computeBufferedPositionLocked(long positionMs) {
    long mp4Buffered = bufferedRangeTracker.getContiguousEndMs(positionMs);
    long hlsBuffered =
        isHlsStream && hlsPlaybackIndex != null
            ? hlsPlaybackIndex.getBufferedPositionMs(positionMs, lastKnownDurationMs)
            : C.TIME_UNSET;
    long bufferedEnd = Math.max(mp4Buffered, hlsBuffered);

    if (bufferedEnd <= positionMs) {
      return -1L;
    }
    if (lastKnownDurationMs > 0) {
      return Math.min(bufferedEnd, lastKnownDurationMs);
    }
    return bufferedEnd;
  }

  /**
   * Unlike the method above, this can return a value behind the playhead: playhead 20000 with only
   * 0–12000 buffered gives 12000.
   */
  private long computeDisplayedBufferedPositionLocked() {
    long playbackMs = Math.max(0L, lastKnownPositionMs);
    long mp4BufferedAtPlayback = bufferedRangeTracker.getContiguousEndMs(playbackMs);
    long hlsBufferedAtPlayback =
        isHlsStream && hlsPlaybackIndex != null
            ? hlsPlaybackIndex.getBufferedPositionMs(playbackMs, lastKnownDurationMs)
            : C.TIME_UNSET;
    long bufferedEnd = Math.max(mp4BufferedAtPlayback, hlsBufferedAtPlayback);

    // When nothing is buffered past the playhead, fall back to the range buffered from the start.
    if (bufferedEnd <= playbackMs && playbackMs > 0) {
      long mp4BufferedAtZero = bufferedRangeTracker.getContiguousEndMs(0L);
      long hlsBufferedAtZero =
          isHlsStream && hlsPlaybackIndex != null
              ? hlsPlaybackIndex.getBufferedPositionMs(0L, lastKnownDurationMs)
              : C.TIME_UNSET;
      long warmStart = Math.max(mp4BufferedAtZero, hlsBufferedAtZero);
      bufferedEnd = Math.max(bufferedEnd, warmStart);
    }

    if (bufferedEnd <= 0) {
      return -1L;
    }
    if (lastKnownDurationMs > 0) {
      return Math.min(bufferedEnd, lastKnownDurationMs);
    }
    return bufferedEnd;
  }

  private long resolveChunkDurationMs() {
    return resolveChunkDurationMsForTesting(isHlsStream);
  }

  /**
   * Example: HLS with start 30000, duration 90000 and 40% gives 66000, while 0% gives -1 because
   * the end does not pass the start.
   */
  static long resolveBufferedEndMsForTaskProgress(
      boolean isHlsStream, long taskStartMs, long taskDurationMs, float percent, boolean completed) {
    if (completed) {
      return taskStartMs + taskDurationMs;
    }
    if (!isHlsStream) {
      // Non-HLS progress only counts once the chunk has completed.
      return -1L;
    }
    long partialEnd = taskStartMs + Math.round(taskDurationMs * (percent / 100f));
    return partialEnd > taskStartMs ? partialEnd : -1L;
  }

  /**
   * Stopping first and bumping the token turns callbacks from the replaced task into no-ops. Each
   * task gets a new PreCacheHelper on the main looper, so its callbacks run on the main thread.
   */
  private void startTaskLocked(long startMs, long durationMs) {
    stopCurrentTaskLocked();

    int taskToken = ++currentTaskToken;
    currentTaskStartMs = startMs;
    currentTaskDurationMs = durationMs;
    lastScheduleAtMs = SystemClock.elapsedRealtime();

    helper =
        new PreCacheHelper.Factory(
                appContext, cache, upstreamDataSourceFactory, Looper.getMainLooper())
            .setListener(new SessionPreCacheListener(taskToken, startMs, durationMs))
            .create(mediaItem);
    helper.preCache(startMs, durationMs);
  }

  /**
   * Errors from stop and release are swallowed so teardown always finishes; the window reset makes
   * the next check see no running task.
   */
  private void stopCurrentTaskLocked() {
    if (helper != null) {
      try {
        helper.stop();
      } catch (Exception ignored) {
      }
      try {
        helper.release(false);
      } catch (Exception ignored) {
      }
      helper = null;
    }
    currentTaskStartMs = -1L;
    currentTaskDurationMs = 0L;
  }

  /**
   * For HLS every collected key is removed; any exception ends removal silently.
   */
  private void removeCachedContent() {
    try {
      if (dashDownloadSession != null) {
        dashDownloadSession.removeCachedContent();
        return;
      }
      if (isHlsStream && hlsPlaybackIndex != null) {
        Set<String> keys = hlsPlaybackIndex.getCacheKeys();
        if (keys.isEmpty()) {
          cache.removeResource(assetUrl);
        } else {
          for (String key : keys) {
            cache.removeResource(key);
          }
        }
      } else {
        cache.removeResource(assetUrl);
      }
    } catch (Exception ignored) {
    }
  }

  private final class SessionPreCacheListener implements PreCacheHelper.Listener {
    private final int taskToken;
    private final long taskStartMs;
    private final long taskDurationMs;

    SessionPreCacheListener(int taskToken, long taskStartMs, long taskDurationMs) {
      this.taskToken = taskToken;
      this.taskStartMs = taskStartMs;
      this.taskDurationMs = taskDurationMs;
    }

    @Override
    public void onPreCacheProgress(
        MediaItem mediaItem, long contentLength, long bytesCached, float percentDownloaded) {
      synchronized (lock) {
        if (released || taskToken != currentTaskToken) {
          return;
        }

        // Prefers the reported percent, else bytes cached over content length, else 0; NaN with
        // 500000 of 2000000 bytes gives 25.
        float percent;
        if (!Float.isNaN(percentDownloaded) && percentDownloaded >= 0) {
          percent = percentDownloaded;
        } else if (contentLength > 0) {
          percent = bytesCached * 100f / contentLength;
        } else {
          percent = 0f;
        }
        percent = Math.max(0f, Math.min(100f, percent));

        // Done at 99.5% or when every byte is cached; before that, only HLS records partial
        // ranges.
        boolean completed =
            percent >= 99.5f || (contentLength > 0 && bytesCached >= contentLength);
        long bufferedEndMs =
            resolveBufferedEndMsForTaskProgress(
                isHlsStream, taskStartMs, taskDurationMs, percent, completed);
        if (bufferedEndMs > taskStartMs) {
          bufferedRangeTracker.addRange(taskStartMs, bufferedEndMs);
        }

        if (!completed) {
          return;
        }

        // The full window is recorded, then the next chunk is scheduled unforced, so the debounce
        // counted from this task's start still applies.
        bufferedRangeTracker.addRange(taskStartMs, taskStartMs + taskDurationMs);
        stopCurrentTaskLocked();
        maybeContinueLocked(false);
      }
    }

    @Override
    public void onPrepareError(MediaItem mediaItem, IOException exception) {
      onTaskError();
    }

    @Override
    public void onDownloadError(MediaItem mediaItem, IOException exception) {
      onTaskError();
    }

    /**
     * Drops the failed task without retrying; with no helper left, the next estimate call
     * schedules again.
     */
    private void onTaskError() {
      synchronized (lock) {
        if (released || taskToken != currentTaskToken) {
          return;
        }
        stopCurrentTaskLocked();
      }
    }
  }

  static boolean isDashUrl(String assetUrl) {
    String lower = assetUrl.toLowerCase();
    int queryIndex = lower.indexOf('?');
    if (queryIndex > 0) {
      lower = lower.substring(0, queryIndex);
    }
    return lower.endsWith(".mpd") || lower.contains(".mpd");
  }

  static long resolveChunkDurationMsForTesting(boolean isHlsStream) {
    return isHlsStream ? HLS_CHUNK_MS : ADAPTIVE_CHUNK_MS;
  }
}
