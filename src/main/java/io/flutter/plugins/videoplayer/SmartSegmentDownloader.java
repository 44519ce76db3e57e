/*
 * Fetches an HLS playlist, follows the first variant if it is a master playlist, and builds a list
 * of segments with absolute URLs and start times. It then reads each segment through a
 * CacheDataSource so the bytes land in the shared SimpleCache. All work runs on one single-thread
 * executor. start() queues parsing plus a pass from segment 0, and seekTo() bumps a generation
 * counter and queues a pass from the segment holding the target time, so the older pass stops at
 * its next check. cancel() sets a flag, closes the open data source and shuts the executor down.
 */
package io.flutter.plugins.videoplayer;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.common.util.UriUtil;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.CacheKeyFactory;
import androidx.media3.datasource.cache.SimpleCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 智能分片下载器：解析 m3u8 playlist，从 seek 目标位置开始按连续顺序下载分片到 SimpleCache。
 * 
 * 工作原理：
 * 1. 解析 m3u8 获取所有 segment URL 列表
 * 2. seek 时计算目标 segment index，从该位置开始按连续顺序下载
 * 3. 使用与 VideoDiskCache 相同的 CacheKeyFactory 生成缓存键
 * 4. 保持可取消：新 seek 时旧下载迁移到新位置
 */
public final class SmartSegmentDownloader {
  private static final String TAG = "SmartSegmentDownloader";
  /**
   * The bytes read into this 64 KiB buffer are discarded; reading only drives the cache write.
   */
  private static final int BUFFER_SIZE = 64 * 1024;
  /**
   * Each segment gets up to three attempts, with a 2000 ms sleep after each failed attempt except
   * the last.
   */
  private static final int MAX_RETRIES = 3;
  private static final long RETRY_DELAY_MS = 2000;

  private final Context appContext;
  private final String masterUrl;
  private final CacheKeyFactory cacheKeyFactory;
  private final DataSource.Factory networkDataSourceFactory;
  private final DataSource.Factory cacheDataSourceFactory;
  /**
   * Null until start() runs, so a seekTo before start queues nothing.
   */
  private volatile ExecutorService executor;
  /**
   * Lets cancel() close, from another thread, the source opened by fetchUrl or downloadSegment, so
   * a blocked read fails at once; each finally clears it.
   */
  private volatile DataSource activeDataSource; // 当前正在使用的 DataSource

  // Segment 列表，按播放顺序排列
  private volatile List<Segment> segments;
  // 每个 segment 的缓存状态：true=已缓存
  private volatile boolean[] segmentCached;
  // m3u8 总时长（毫秒）
  private volatile long totalDurationMs = 0;

  // 取消标志
  private final AtomicBoolean cancelled = new AtomicBoolean(false);
  /**
   * Makes start() act only on its first call.
   */
  private final AtomicBoolean started = new AtomicBoolean(false);
  // 当前下载任务的 generation，每次 seek 递增，用于判断旧任务是否过期
  private volatile int downloadGeneration = 0;

  /** 下载代次锁 */
  private final Object generationLock = new Object();

  /** 单个分片信息 */
  static final class Segment {
    final String url;        // 分片完整 URL
    final double durationSec; // 分片时长（秒）
    /**
     * The sum of the earlier segments' durations, each truncated to whole milliseconds.
     */
    final long startTimeMs;   // 分片起始时间（ms）

    Segment(String url, double durationSec, long startTimeMs) {
      this.url = url;
      this.durationSec = durationSec;
      this.startTimeMs = startTimeMs;
    }
  }

  /**
   * 创建智能分片下载器
   *
   * @param context Context
   * @param m3u8Url m3u8 地址（master playlist）
   * @param httpHeaders HTTP 请求头（鉴权等）
   * @param userAgent User-Agent
   */
  public SmartSegmentDownloader(
      Context context,
      String m3u8Url,
      Map<String, String> httpHeaders,
      String userAgent) {
    this.appContext = context.getApplicationContext();
    this.masterUrl = m3u8Url;
    // Keys become the query-less master URL plus "||" plus the segment URI, the prefix that
    // getCachedBytes and removeCacheByUrl match on.
    this.cacheKeyFactory = VideoDiskCache.createKeyFactory(m3u8Url);

    // 网络数据源
    DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory();
    if (userAgent != null) {
      httpFactory.setUserAgent(userAgent);
    }
    // Lets a redirect switch between http and https.
    httpFactory.setAllowCrossProtocolRedirects(true);
    if (httpHeaders != null && !httpHeaders.isEmpty()) {
      httpFactory.setDefaultRequestProperties(httpHeaders);
    }
    // DefaultDataSource also serves non-HTTP URIs such as files and assets, and delegates HTTP to
    // httpFactory.
    this.networkDataSourceFactory = new DefaultDataSource.Factory(appContext, httpFactory);

    // 缓存数据源（写入同一个 SimpleCache，使用相同的 CacheKeyFactory）
    SimpleCache cache = VideoDiskCache.getInstance(context);
    // With FLAG_IGNORE_CACHE_ON_ERROR, a cache read error makes the rest of that request go to the
    // network.
    this.cacheDataSourceFactory =
        new CacheDataSource.Factory()
            .setCache(cache)
            .setUpstreamDataSourceFactory(networkDataSourceFactory)
            .setCacheKeyFactory(cacheKeyFactory)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
  }

  /**
   * 启动下载任务：解析 m3u8 并开始下载
   */
  public void start() {
    if (!started.compareAndSet(false, true)) return;

    // One thread runs passes in order, so a queued seek pass starts only after the running pass
    // returns.
    executor = Executors.newSingleThreadExecutor();

    executor.execute(() -> {
      try {
        // Read before parsing, so a seek made once the segments are published finds this pass
        // stale and its own task starts from the seek position.
        int startGeneration = downloadGeneration;
        parsePlaylist();
        if (segments == null || segments.isEmpty()) {
          Log.w(TAG, "No segments parsed from m3u8");
          return;
        }

        // 从第一片开始顺序下载
        downloadFromIndex(0, startGeneration);
      } catch (Exception e) {
        Log.e(TAG, "Failed to start download: " + e.getMessage(), e);
      }
    });
  }

  /**
   * Seek 到新位置时调用：从该位置开始重新下载
   *
   * @param positionMs 目标播放位置（毫秒）
   */
  public void seekTo(long positionMs) {
    // A seek made while parsing is still running is dropped, and the pass from segment 0 goes on.
    if (segments == null || segments.isEmpty()) return;

    // 增加 generation，使旧下载任务在检查时发现过期而停止
    int newGeneration;
    synchronized (generationLock) {
      // The increment happens under the lock that every pass uses for its staleness checks.
      newGeneration = ++downloadGeneration;
    }

    // 找到目标位置对应的 segment index
    int targetIndex = findSegmentIndex(positionMs);

    // 提交新的下载任务
    if (executor != null && !executor.isShutdown()) {
      executor.execute(() -> downloadFromIndex(targetIndex, newGeneration));
    }
  }

  /**
   * 从 startIndex 开始按连续顺序（循环）下载所有分片。
   * 如果 generation 过期则停止。
   */
  private void downloadFromIndex(int startIndex, int generation) {
    // Example: with 10 segments and startIndex 7, the order is 7, 8, 9, 0, 1 … 6.
    int total = segments.size();
    for (int offset = 0; offset < total; offset++) {
      if (cancelled.get()) return;

      // 检查 generation 是否过期（新 seek 已发出）
      synchronized (generationLock) {
        // Checked before each segment, so a stale pass stops between segments as well as inside
        // one.
        if (generation != downloadGeneration) return;
      }

      int i = (startIndex + offset) % total;

      // 跳过已缓存的 segment
      if (isSegmentCached(i)) continue;

      // 下载该 segment
      boolean success = downloadSegment(i, generation);
      if (success) {
        // A failed segment stays unmarked; this pass moves on, and a later pass may try it again.
        segmentCached[i] = true;
      }
    }
  }

  /**
   * 下载单个 segment 到缓存
   *
   * @return true=下载成功
   */
  private boolean downloadSegment(int index, int generation) {
    Segment segment = segments.get(index);

    for (int attempt = 1; attempt <= MAX_RETRIES; attempt++) {
      if (cancelled.get()) return false;

      synchronized (generationLock) {
        if (generation != downloadGeneration) return false;
      }

      DataSource dataSource = null;
      try {
        dataSource = cacheDataSourceFactory.createDataSource();
        // Published before open() so cancel() can close a connection that is still being opened.
        activeDataSource = dataSource;
        DataSpec dataSpec = new DataSpec(Uri.parse(segment.url));
        dataSource.open(dataSpec);

        // 读取全部内容（触发写入缓存）
        byte[] buf = new byte[BUFFER_SIZE];
        // Leaving this loop without reaching end of input means cancel() was called, so the result
        // is false.
        while (!cancelled.get()) {
          // 每次循环检查 generation
          synchronized (generationLock) {
            if (generation != downloadGeneration) {
              return false;
            }
          }

          // This call can block on the network; cancel() closing the source makes it throw.
          int read = dataSource.read(buf, 0, BUFFER_SIZE);
          if (read == C.RESULT_END_OF_INPUT) {
            return true; // 下载完成
          }
        }
        return false; // 被取消
      } catch (IOException e) {
        // An error caused by cancel() closing the source counts as a quiet stop, not a failure to
        // log.
        if (cancelled.get()) return false;
        Log.w(TAG, "Segment " + index + " download error (attempt " + attempt + "): " + e.getMessage());

        // An interrupt from shutdownNow during the sleep ends the retries.
        if (attempt < MAX_RETRIES && !cancelled.get()) {
          try {
            Thread.sleep(RETRY_DELAY_MS);
          } catch (InterruptedException ie) {
            return false;
          }
        }
      } catch (Exception e) {
        if (cancelled.get()) return false;
        Log.e(TAG, "Segment " + index + " unexpected error: " + e.getMessage(), e);
        return false;
      } finally {
        // Runs on every exit, including success, so the finished source is always released.
        activeDataSource = null;
        if (dataSource != null) {
          try {
            dataSource.close();
          } catch (Exception ignored) {
          }
        }
      }
    }
    return false;
  }

  /**
   * 从指定播放位置开始，返回连续缓存的时长（毫秒）
   */
  public long getContinuousCachedDurationMs(long positionMs) {
    // The sum is in milliseconds. Example: segments of 6 s starting at 0, 6000 and 12000, position
    // 4000, first two cached: 2000 + 6000 = 8000. The scan does not wrap.
    if (segments == null || segments.isEmpty() || segmentCached == null) return 0;

    long bufferedUs = 0;
    int startIndex = findSegmentIndex(positionMs);

    for (int i = startIndex; i < segments.size(); i++) {
      if (!isSegmentCached(i)) break;
      Segment seg = segments.get(i);
      long segEndMs = seg.startTimeMs + (long) (seg.durationSec * 1000);

      if (i == startIndex) {
        // 第一个 segment：从当前播放位置算起
        long segPos = Math.max(0, segEndMs - positionMs);
        bufferedUs += segPos;
      } else {
        bufferedUs += (long) (seg.durationSec * 1000);
      }
    }

    return bufferedUs;
  }

  /**
   * 检查 segment 是否已在缓存中
   */
  private boolean isSegmentCached(int index) {
    // On a miss in the array, the cache is asked whether the whole resource under the segment's
    // key is stored from byte 0. A hit is remembered, and any exception counts as not cached.
    if (segmentCached[index]) return true;

    // 检查 SimpleCache 中是否有该 segment 的内容
    try {
      DataSpec spec = new DataSpec(Uri.parse(segments.get(index).url));
      String cacheKey = cacheKeyFactory.buildCacheKey(spec);
      SimpleCache cache = VideoDiskCache.getInstance(appContext);
      if (VideoDiskCache.isCachedToEnd(cache, cacheKey, 0)) {
        segmentCached[index] = true;
        return true;
      }
    } catch (Exception ignored) {
    }
    return false;
  }

  /**
   * 根据播放位置找到对应的 segment index
   */
  private int findSegmentIndex(long positionMs) {
    if (segments == null || segments.isEmpty()) return 0;
    // Returns the last segment whose start is not after the position. Example: starts 0, 6000 and
    // 12000 with position 7000 give index 1. Negative positions give 0, and positions past the end
    // give the last segment.
    for (int i = segments.size() - 1; i >= 0; i--) {
      if (positionMs >= segments.get(i).startTimeMs) return i;
    }
    return 0;
  }

  /**
   * 取消下载任务
   */
  public void cancel() {
    // Only the first call closes and shuts down; later calls do nothing.
    if (cancelled.compareAndSet(false, true)) {
      // 果断中断当前的网络读取，避免请求阻塞
      DataSource ds = activeDataSource;
      if (ds != null) {
        try { ds.close(); } catch (Exception ignored) {}
      }
      if (executor != null) {
        // shutdownNow interrupts the worker thread and drops queued passes.
        executor.shutdownNow();
      }
    }
  }

  /** 获取 m3u8 总时长（毫秒），0 表示未解析 */
  public long getTotalDurationMs() {
    return totalDurationMs;
  }

  /** 获取是否已解析完 m3u8 */
  public boolean isReady() {
    return segments != null && !segments.isEmpty();
  }

  // ========== m3u8 解析逻辑 ==========

  private void parsePlaylist() throws IOException {
    // A fetch failure propagates as IOException to the catch in start(); a cancelled fetch returns
    // null instead.
    String content = fetchUrl(masterUrl);
    if (content == null || content.isEmpty()) {
      Log.e(TAG, "Empty m3u8 content");
      return;
    }

    // The variant tag marks a master playlist, and only its first listed variant is downloaded.
    if (content.contains("#EXT-X-STREAM-INF")) {
      // master playlist，提取第一个变体
      String variantUrl = extractFirstVariantUrl(content, masterUrl);
      if (variantUrl == null) {
        Log.e(TAG, "No variant found in master playlist");
        return;
      }

      String variantContent = fetchUrl(variantUrl);
      if (variantContent == null) return;
      parseMediaPlaylist(variantContent, variantUrl);
    } else {
      parseMediaPlaylist(content, masterUrl);
    }
  }

  private void parseMediaPlaylist(String content, String baseUrl) {
    List<Segment> result = new ArrayList<>();
    long currentStartTimeMs = 0;
    double currentDuration = 0;
    // Splitting on '\n' and trimming also handles CRLF line endings.
    String[] lines = content.split("\n");

    for (int i = 0; i < lines.length; i++) {
      String line = lines[i].trim();

      // A duration tag sets a pending duration that the next URI line uses.
      if (line.startsWith("#EXTINF:")) {
        String durRaw = line.substring("#EXTINF:".length());
        // 分离时长和 title
        int comma = durRaw.indexOf(',');
        // For "#EXTINF:6.0,title" this yields "6.0". A missing comma uses the whole remainder, and
        // a bad number gives 0.
        String durStr = comma > 0 ? durRaw.substring(0, comma) : durRaw;
        try {
          currentDuration = Double.parseDouble(durStr.trim());
        } catch (NumberFormatException e) {
          currentDuration = 0;
        }
      } else if (!line.startsWith("#") && !line.isEmpty()) {
        // URI lines without a positive pending duration, such as ones after a bad or zero EXTINF,
        // are skipped.
        if (currentDuration > 0) {
          // 解析为绝对 URL
          String segUrl = resolveUrl(baseUrl, line);
          result.add(new Segment(segUrl, currentDuration, currentStartTimeMs));
          // Truncated per segment: 6.006 s adds 6006 ms to the running start time.
          currentStartTimeMs += (long) (currentDuration * 1000);
          currentDuration = 0;
        }
      }
    }

    // segmentCached is rebuilt all false, with one slot for each new segment.
    totalDurationMs = currentStartTimeMs;
    segments = result;
    segmentCached = new boolean[result.size()];
  }

  /**
   * Returns the first URI line after the first variant tag, resolved against the master URL, or
   * null if there is none.
   */
  private String extractFirstVariantUrl(String content, String baseUrl) {
    String[] lines = content.split("\n");
    for (int i = 0; i < lines.length; i++) {
      String line = lines[i].trim();
      if (line.startsWith("#EXT-X-STREAM-INF")) {
        // 取下一行非空非注释行的 URL
        for (int j = i + 1; j < lines.length; j++) {
          String next = lines[j].trim();
          if (!next.isEmpty() && !next.startsWith("#")) {
            return resolveUrl(baseUrl, next);
          }
        }
      }
    }
    return null;
  }

  /**
   * 将相对 URL 解析为绝对 URL
   */
  private String resolveUrl(String baseUrl, String relative) {
    relative = relative.trim();
    // Absolute http(s) URLs are returned unchanged.
    if (relative.startsWith("http://") || relative.startsWith("https://")) {
      return relative;
    }

    // 基于 baseUrl 的路径解析
    String base = baseUrl;
    // 去掉 query 部分
    int qIdx = base.indexOf('?');
    // Only the base loses its query; a query on the relative part is kept.
    if (qIdx > 0) base = base.substring(0, qIdx);
    // A path from the server's root keeps only the playlist's scheme and host.
    if (relative.startsWith("/")) return UriUtil.resolve(base, relative);

    // Joins to the base's directory: ".../video/index.m3u8" plus "seg1.ts" gives
    // ".../video/seg1.ts".
    int lastSlash = base.lastIndexOf('/');
    if (lastSlash > 0) {
      return base.substring(0, lastSlash + 1) + relative;
    }
    // With no usable slash in the base, the relative string is returned as it is.
    return relative;
  }

  private String fetchUrl(String url) throws IOException {
    DataSource ds = null;
    try {
      ds = networkDataSourceFactory.createDataSource();
      activeDataSource = ds; // 记录，以便在 cancel 时关闭
      DataSpec spec = new DataSpec(Uri.parse(url));
      ds.open(spec);

      StringBuilder content = new StringBuilder();
      byte[] buf = new byte[8192];
      while (true) {
        int read = ds.read(buf, 0, buf.length);
        if (read == C.RESULT_END_OF_INPUT) break;
        // Decodes each chunk with the platform default charset, which is UTF-8 on Android.
        content.append(new String(buf, 0, read));
      }
      return content.toString();
    } catch (Exception e) {
      // When cancel() closed the source, the error is swallowed and null returned, so parsing just
      // stops.
      if (!cancelled.get()) {
        Log.e(TAG, "Failed to fetch: " + url + " - " + e.getMessage());
        throw new IOException("Failed to fetch m3u8: " + e.getMessage(), e);
      }
      return null;
    } finally {
      activeDataSource = null;
      if (ds != null) {
        try {
          ds.close();
        } catch (Exception ignored) {
        }
      }
    }
  }
}
