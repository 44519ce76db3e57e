/*
 * Builds a DefaultLoadControl that buffers 15 to 60 seconds ahead, starts after 1 s or 2 s after a
 * rebuffer, and keeps no back buffer.
 */
package io.flutter.plugins.videoplayer;

import androidx.media3.exoplayer.DefaultLoadControl;

public final class MemoryLimitedLoadControl {

  private static final int MIN_BUFFER_MS = 15000;
  private static final int MAX_BUFFER_MS = 60000;

  private MemoryLimitedLoadControl() {}

  public static DefaultLoadControl create() {
    return new DefaultLoadControl.Builder()
        .setBufferDurationsMs(MIN_BUFFER_MS, MAX_BUFFER_MS, 1000, 2000)
        .setBackBuffer(0, false)
        .build();
  }
}
