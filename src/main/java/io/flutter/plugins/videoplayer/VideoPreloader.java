/*
 * Caches a video to disk ahead of playback on a background thread, using one of three paths fixed
 * at construction: a SmartSegmentDownloader for HLS, a PlaybackSessionDiskWriter for other streams
 * given a MediaItem, or a media3 CacheWriter that streams a progressive file through
 * CacheDataSource into VideoDiskCache. A process-wide slot guarded by ACTIVE_LOCK holds the most
 * recently started preloader, and start() cancels whichever instance held it before. seekTo and
 * cancel are forwarded to the chosen path, and estimateBufferedPositionMs turns that path's
 * progress into a playback position. The cancelled flag only ever goes from false to true, so a
 * cancelled instance does no further work.
 */
package io.flutter.plugins.videoplayer;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.CacheWriter;

import java.util.HashMap;
import java.util.Map;

public final class VideoPreloader {
    private static final String TAG = "VideoPreloader";
    private static final long START_DELAY_MS = 0L;

    private final Context appContext;
    private final String assetUrl;
    private final boolean isHlsStream;
    private final boolean isAdaptiveStream;
    private final Map<String, String> httpHeaders;
    private final String userAgent;

    /**
     * Set only by cancel() and never cleared; volatile because the worker thread, the CacheWriter
     * progress callback and callers of cancel() read it on different threads.
     */
    private volatile boolean cancelled = false;

    // HLS
    private final SmartSegmentDownloader hlsDownloader;
    /**
     * Last positive duration passed to estimateBufferedPositionMs, so a later call with a
     * non-positive duration can still produce an estimate; -1 until one arrives.
     */
    private volatile long cachedDurationMs = -1;

    // Progressive
    private volatile CacheWriter progressiveCacheWriter;
    /** Total request length in bytes. -1 until a progress callback reports a positive length. */
    private volatile long progressiveRequestLength = -1;
    /** Bytes written to disk so far. Updated by the progress callback on the preloader thread. */
    private volatile long progressiveBytesCached = 0;

    // Non-HLS streams with a MediaItem
    private final PlaybackSessionDiskWriter adaptiveDiskWriter;

    /**
     * Guards the activePreloader slot; cancel() clears the slot only while it still names the
     * cancelling instance.
     */
    private static final Object ACTIVE_LOCK = new Object();
    private static volatile VideoPreloader activePreloader;

    public VideoPreloader(Context context, String url, Map<String, String> httpHeaders, String userAgent) {
        // Detects HLS from the URL text and passes no MediaItem, so a non-HLS URL always takes the
        // progressive path.
        this(context, url, httpHeaders, userAgent, isHlsUrl(url), null);
    }

    public VideoPreloader(Context context, String url, Map<String, String> httpHeaders, String userAgent,
                          boolean isHlsStream) {
        this(context, url, httpHeaders, userAgent, isHlsStream, null);
    }

    public VideoPreloader(Context context, String url, Map<String, String> httpHeaders, String userAgent,
                          boolean isHlsStream, MediaItem mediaItem) {
        this.appContext = context.getApplicationContext();
        this.assetUrl = url;
        this.isHlsStream = isHlsStream;
        // A MediaItem selects the disk-writer path only for non-HLS streams; with isHlsStream true
        // it is ignored.
        this.isAdaptiveStream = !isHlsStream && mediaItem != null;
        // Headers are copied into a new map, so later changes to the caller's map do not reach
        // requests; null becomes an empty map, which buildHttpDataSourceFactory then skips.
        this.httpHeaders = httpHeaders != null ? new HashMap<>(httpHeaders) : new HashMap<>();
        this.userAgent = userAgent;
        this.hlsDownloader = isHlsStream ? new SmartSegmentDownloader(context, url, this.httpHeaders, userAgent) : null;
        // The disk writer gets the same user agent and headers as progressive requests, wrapped in
        // DefaultDataSource so non-HTTP URIs also resolve.
        this.adaptiveDiskWriter = isAdaptiveStream
                ? new PlaybackSessionDiskWriter(
                        appContext,
                        url,
                        mediaItem,
                        new DefaultDataSource.Factory(
                                appContext,
                                buildHttpDataSourceFactory()),
                        false)
                : null;
    }

    public void start() {
        // Swapping the slot under the lock means two concurrent start() calls cannot both remain
        // registered; the previous instance is cancelled before this one is recorded.
        synchronized (ACTIVE_LOCK) {
            VideoPreloader previous = activePreloader;
            if (previous != null && previous != this) {
                previous.cancel();
            }
            activePreloader = this;
        }
        // Work runs on a new thread because CacheWriter.cache() blocks until the whole file is
        // cached; the flag is checked again there since cancel() may run before the thread starts.
        Thread thread = new Thread(() -> {
            if (cancelled) return;
            if (isHlsStream) {
                if (hlsDownloader != null) {
                    hlsDownloader.start();
                }
            } else if (adaptiveDiskWriter != null) {
                adaptiveDiskWriter.start();
            } else {
                startProgressivePreload();
            }
        }, isHlsStream ? "PreloaderHls" : "PreloaderProgressive");
        thread.start();
    }

    public void seekTo(long positionMs) {
        if (cancelled) return;
        if (isHlsStream) {
            if (hlsDownloader != null) {
                hlsDownloader.seekTo(positionMs);
            }
            return;
        }
        if (adaptiveDiskWriter != null) {
            adaptiveDiskWriter.seekTo(positionMs);
            return;
        }
        // Progressive preloads ignore seeks.
    }

    /**
     * A second call returns at once. The flag is set before the path is stopped, so a progressive
     * thread that publishes its writer after this point still sees cancelled and returns before
     * cache().
     */
    public void cancel() {
        if (cancelled) return;
        cancelled = true;
        if (isHlsStream) {
            if (hlsDownloader != null) {
                hlsDownloader.cancel();
            }
        } else if (adaptiveDiskWriter != null) {
            adaptiveDiskWriter.release(false);
        } else {
            CacheWriter cacheWriter = progressiveCacheWriter;
            if (cacheWriter != null) {
                cacheWriter.cancel();
            }
        }
        // Clearing only a matching slot keeps a newer preloader registered when a superseded one
        // is cancelled.
        synchronized (ACTIVE_LOCK) {
            if (activePreloader == this) {
                activePreloader = null;
            }
        }
    }

    /**
     * cancel() takes ACTIVE_LOCK again while this method holds it; Java monitors are reentrant, so
     * this does not deadlock, and cancel() itself clears the slot.
     */
    public static void cancelActive() {
        synchronized (ACTIVE_LOCK) {
            VideoPreloader active = activePreloader;
            if (active != null) {
                active.cancel();
            }
        }
    }

    /**
     * The disk-writer path hands removal to release(true) and returns; the other paths remove this
     * URL's entries from VideoDiskCache. Failures are logged, not thrown.
     */
    public void cleanup() {
        try {
            if (adaptiveDiskWriter != null) {
                adaptiveDiskWriter.release(true);
                return;
            }
            VideoDiskCache.removeCacheByUrl(VideoDiskCache.getInstance(appContext), assetUrl);
            Log.d(TAG, "Cleared disk cache for: " + assetUrl);
        } catch (Exception e) {
            Log.w(TAG, "Failed to clear disk cache: " + e.getMessage());
        }
    }

    /**
     * Percent downloaded 0-100. Always returns 0.
     */
    public float getPercentDownloaded() {
        return 0f;
    }

    /**
     * Estimate the buffered playback position. HLS uses the continuously cached duration from the
     * current position; items with a MediaItem delegate to the disk writer.
     *
     * Progressive (MP4/etc.) uses CacheWriter progress (bytesCached vs requestLength) scaled to duration.
     *
     * @param knownDurationMs current movie duration, or <= 0 to reuse the last known one
     * @param currentPositionMs current playback position
     * @return estimated buffered position, or -1 if nothing is cached yet
     */
    public long estimateBufferedPositionMs(long knownDurationMs, long currentPositionMs) {
        // A positive duration replaces the remembered one; otherwise the remembered one is used,
        // and with none yet the result is -1.
        if (knownDurationMs > 0) {
            cachedDurationMs = knownDurationMs;
        }
        long durationMs = knownDurationMs > 0 ? knownDurationMs : cachedDurationMs;
        if (durationMs <= 0) return -1;
        if (isHlsStream) {
            if (hlsDownloader == null) return -1;
            // Cached time ahead of the position is added to it and capped at the duration:
            // position 30,000 ms with 12,000 ms cached in a 40,000 ms movie gives min(42,000,
            // 40,000) = 40,000.
            long downloadedMs = hlsDownloader.getContinuousCachedDurationMs(currentPositionMs);
            if (downloadedMs <= 0) return -1;
            return Math.min(currentPositionMs + downloadedMs, durationMs);
        }
        if (adaptiveDiskWriter != null) {
            return adaptiveDiskWriter.estimateBufferedPositionMs(durationMs, currentPositionMs);
        }
        // Both fields are read once into locals because the progress callback can change them
        // between reads.
        long required = progressiveRequestLength;
        long cached = progressiveBytesCached;
        if (required <= 0 || cached <= 0) return -1;
        // Cached fraction scaled to duration and measured from the file's start, ignoring
        // currentPositionMs: 2,500,000 of 10,000,000 bytes in a 60,000 ms file gives 15,000 ms.
        long bufferedMs = (cached * durationMs) / required;
        // Integer division rounds a very small fraction down to 0, which is reported as nothing
        // cached.
        if (bufferedMs <= 0) return -1;
        return Math.min(bufferedMs, durationMs);
    }

    private void startProgressivePreload() {
        CacheWriter writer = null;
        try {
            DataSource.Factory httpFactory = buildHttpDataSourceFactory();
            // FLAG_IGNORE_CACHE_ON_ERROR makes a cache error fall back to the upstream source
            // instead of failing the read.
            DataSource.Factory upstreamFactory = new DefaultDataSource.Factory(appContext, httpFactory);
            CacheDataSource dataSource = new CacheDataSource.Factory()
                    .setCache(VideoDiskCache.getInstance(appContext))
                    .setUpstreamDataSourceFactory(upstreamFactory)
                    .setCacheKeyFactory(VideoDiskCache.createKeyFactory(assetUrl))
                    .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
                    .createDataSource();
            // A DataSpec with only a URI covers the resource from byte 0 with no length limit, so
            // the writer caches the entire file.
            DataSpec dataSpec = new DataSpec(Uri.parse(assetUrl));
            // A null temporary buffer lets CacheWriter allocate its own.
            writer = new CacheWriter(dataSource, dataSpec, /* temporaryBuffer= */ null,
                (requestLength, bytesCached, newBytesCached) -> {
                    // Progress is ignored after cancel(); bytesCached is only ever raised, so a
                    // reader never sees progress move backwards.
                    if (cancelled) return;
                    if (requestLength > 0) progressiveRequestLength = requestLength;
                    if (bytesCached > progressiveBytesCached) progressiveBytesCached = bytesCached;
                });
            // The writer is published before the blocking cache() call so cancel() on another
            // thread can stop it; a cancel() that read the field before this sees no writer, so
            // the flag is checked again here.
            progressiveCacheWriter = writer;
            if (cancelled) return;
            writer.cache();
        } catch (Exception e) {
            // Errors after cancel() are not logged.
            if (!cancelled) {
                Log.w(TAG, "Progressive preload stopped: " + e.getMessage());
            }
        } finally {
            // Cleared only if it still holds this call's writer, so cancel() does not find a
            // finished writer.
            if (progressiveCacheWriter == writer) {
                progressiveCacheWriter = null;
            }
        }
    }

    /**
     * Each call builds a fresh factory that follows redirects between http and https and sets the
     * header map only when it has entries.
     */
    private DataSource.Factory buildHttpDataSourceFactory() {
        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory();
        if (userAgent != null) {
            httpDataSourceFactory.setUserAgent(userAgent);
        }
        httpDataSourceFactory.setAllowCrossProtocolRedirects(true);
        if (!httpHeaders.isEmpty()) {
            httpDataSourceFactory.setDefaultRequestProperties(httpHeaders);
        }
        return httpDataSourceFactory;
    }

    /**
     * Lower-cases the URL and drops the query before looking for .m3u8, so "a.M3U8?x=1" counts as
     * HLS, as does a path with .m3u8 in its middle such as "/x.m3u8/y".
     */
    private static boolean isHlsUrl(String url) {
        String lower = url.toLowerCase();
        int queryIdx = lower.indexOf('?');
        if (queryIdx > 0) lower = lower.substring(0, queryIdx);
        return lower.endsWith(".m3u8") || lower.contains(".m3u8");
    }
}
