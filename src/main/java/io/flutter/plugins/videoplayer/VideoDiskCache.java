package io.flutter.plugins.videoplayer;

import android.content.Context;

import androidx.media3.common.C;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheKeyFactory;
import androidx.media3.datasource.cache.ContentMetadata;
import androidx.media3.datasource.cache.NoOpCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;

import java.io.File;

/**
 * 全局 SimpleCache 单例，管理视频在线缓存。
 *
 * <p>所有播放和预加载操作共享同一个 SimpleCache 实例。
 */
public final class VideoDiskCache {

  private static final long MAX_CACHE_SIZE = 2048L * 1024 * 1024;

  private static final String CACHE_DIR = "exo_video_cache";

  /** URL 前缀分隔符 */
  private static final String PREFIX_SEPARATOR = "||";

  /**
   * One shared instance, because SimpleCache allows only one instance per folder at a time.
   */
  private static volatile SimpleCache instance;

  private VideoDiskCache() {}

  /**
   * 获取全局 SimpleCache 实例（懒初始化，线程安全）。
   *
   * @param context application context 或 activity context
   */
  public static synchronized SimpleCache getInstance(Context context) {
    if (instance == null) {
      File cacheDir = new File(context.getCacheDir(), CACHE_DIR);
      // NoOpCacheEvictor never evicts, so entries leave only through clearAll or removeCacheByUrl.
      // Only the first caller's context picks the directory.
      instance = new SimpleCache(cacheDir, new NoOpCacheEvictor());
    }
    return instance;
  }

  /**
   * 创建 CacheKeyFactory：对同一视频所有 segment 使用相同的 {url} 前缀。
   *
   * <p>格式: "{url}||{dataSpecUri}"
   *
   * <p>好处：stripQuery 只执行一次，所有 DataSpec 复用，避免重复字符串操作。
   */
  public static CacheKeyFactory createKeyFactory(String url) {
    if (url == null || url.isEmpty()) {
      // Without a URL, keys are just the URI, and no prefix lookup will match them.
      return dataSpec -> dataSpec.uri.toString();
    }
    final String keyPrefix = stripQuery(url) + PREFIX_SEPARATOR;
    return dataSpec -> keyPrefix + dataSpec.uri.toString();
  }

  /**
   * Whether the resource under key is cached from position to its end. The cache learns the
   * resource's length when it is read to its end; until then it does not count as cached.
   */
  static boolean isCachedToEnd(Cache cache, String key, long position) {
    long contentLength = ContentMetadata.getContentLength(cache.getContentMetadata(key));
    return contentLength != C.LENGTH_UNSET && cache.isCached(key, position, contentLength - position);
  }

  /**
   * 计算指定 URL 已缓存的字节数。
   *
   * <p>遍历 SimpleCache 中所有 key，匹配 key 前缀为 "{url}||" 的条目，累加其 span 总大小。
   *
   * @param cache SimpleCache 实例
   * @param url 视频 URL
   * @return 已缓存字节数
   */
  public static long getCachedBytes(SimpleCache cache, String url) {
    String keyPrefix = stripQuery(url) + PREFIX_SEPARATOR;
    long totalBytes = 0;

    java.util.Set<String> keys = cache.getKeys();
    for (String key : keys) {
      // 精确匹配前缀：所有 segment 的 cache key 都以 "{url}||" 开头
      if (key.startsWith(keyPrefix)) {
        java.util.NavigableSet<androidx.media3.datasource.cache.CacheSpan> spans =
            cache.getCachedSpans(key);
        for (androidx.media3.datasource.cache.CacheSpan span : spans) {
          // Sums only the bytes present on disk, not the full size of the video.
          totalBytes += span.length;
        }
      }
    }
    return totalBytes;
  }

  /** 清理所有缓存。 */
  public static synchronized void clearAll(Context context) {
    SimpleCache cache = getInstance(context);
    // 遍历所有 key 逐个移除
    java.util.List<String> keys = new java.util.ArrayList<>(cache.getKeys());
    for (String key : keys) {
      java.util.NavigableSet<androidx.media3.datasource.cache.CacheSpan> spans =
          cache.getCachedSpans(key);
      for (androidx.media3.datasource.cache.CacheSpan span :
          new java.util.ArrayList<>(spans)) {
        try {
          cache.removeSpan(span);
        } catch (Exception ignored) {
        }
      }
    }
  }

  /** 移除指定 URL 的缓存。 */
  public static void removeCacheByUrl(SimpleCache cache, String url) {
    String keyPrefix = stripQuery(url) + PREFIX_SEPARATOR;
    java.util.Set<String> keys = cache.getKeys();
    for (String key : keys) {
      if (key.startsWith(keyPrefix)) {
        // 删除该 key 下所有 spans
        try {
          java.util.NavigableSet<androidx.media3.datasource.cache.CacheSpan> spans =
              cache.getCachedSpans(key);
          for (androidx.media3.datasource.cache.CacheSpan span : spans) {
            cache.removeSpan(span);
          }
        } catch (Exception e) {
          // 忽略
        }
      }
    }
  }

  /** 去掉 URL 的 query string，用于统一缓存 key。 */
  private static String stripQuery(String url) {
    int idx = url.indexOf('?');
    // idx > 0, so a URL starting with '?' is returned unchanged.
    return idx > 0 ? url.substring(0, idx) : url;
  }
}
