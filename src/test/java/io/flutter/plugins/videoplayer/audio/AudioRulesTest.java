/*
 * Tests the adaptive audio sink and the adaptive clock output against dynamic proxies for media3's
 * AudioSink and AudioOutput. takeInParts is the proxies' behaviour: it reports position 0, takes
 * at most 1600 bytes a call and records each presentation time passed in, so a test can see what
 * times the wrappers forward. The first test checks that partly taken buffers are retried and that
 * the clock does not count unplayed audio. The second drives a proxy whose head position the test
 * sets by hand, checking that the playback speed survives a flush.
 */
package io.flutter.plugins.videoplayer.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.exoplayer.audio.AudioOutput;
import androidx.media3.exoplayer.audio.AudioSink;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioRulesTest {
  /** Takes at most 1600 bytes a call, as a full track does, and records each buffer's time. */
  private static Object takeInParts(List<Long> times, String method, Object[] args) {
    if (method.equals("getPositionUs")) {
      return 0L;
    }
    if (!method.equals("handleBuffer") && !method.equals("write")) {
      return null;
    }
    ByteBuffer buffer = (ByteBuffer) args[0];
    // handleBuffer passes the time second, write passes it third after the access-unit count.
    times.add((Long) args[method.equals("write") ? 2 : 1]);
    buffer.position(buffer.position() + Math.min(buffer.remaining(), 1600));
    // Returns true only once the buffer is fully taken, telling the caller to stop resending it.
    return !buffer.hasRemaining();
  }

  /** 8 kHz mono 16-bit: 1600 bytes are 100 ms. */
  @Test
  public void clockAndTimestampsCountWholeBuffers() throws Exception {
    List<Long> times = new ArrayList<>();
    AudioSink delegate = (AudioSink) Proxy.newProxyInstance(AudioSink.class.getClassLoader(),
        new Class<?>[] {AudioSink.class}, (proxy, method, args) -> takeInParts(times, method.getName(), args));
    AdaptivePresentationAudioSink sink = new AdaptivePresentationAudioSink(delegate);
    sink.configure(new Format.Builder().setSampleMimeType(MimeTypes.AUDIO_RAW).setSampleRate(8000)
        .setChannelCount(1).setPcmEncoding(C.ENCODING_PCM_16BIT).build(), 0, null);
    ByteBuffer first = ByteBuffer.allocate(3200);
    // A 3200-byte buffer needs two calls: the first takes 1600 and answers false, the second takes
    // the rest.
    assertFalse(sink.handleBuffer(first, 0, 1));
    assertTrue(sink.handleBuffer(first, 0, 1));
    // The next buffer starts where the whole first one ends, so its time passes unchanged.
    assertTrue(sink.handleBuffer(ByteBuffer.allocate(1600), 200_000, 1));
    // Entry 2 is the third recorded time; the first buffer's 3200 bytes are 200 ms, ending exactly
    // at 200_000 µs.
    assertEquals(200_000L, (long) times.get(2));

    // Audio written but not yet played: the clock reads 0, not the written length.
    AudioOutput output = (AudioOutput) Proxy.newProxyInstance(AudioOutput.class.getClassLoader(),
        new Class<?>[] {AudioOutput.class}, (proxy, method, args) -> takeInParts(times, method.getName(), args));
    AdaptiveAudioClockOutput clock = new AdaptiveAudioClockOutput(output, 8000, 2);
    clock.write(ByteBuffer.allocate(1600), 1, 0);
    // The proxy reports position 0, and the clock follows it rather than the 100 ms just written.
    assertEquals(0L, clock.getPositionUs());
  }

  /** A seek flushes the output; at speed 2, 100 ms of wall time still reach 200 ms of audio. */
  @Test
  public void clockKeepsTheSpeedAcrossAFlush() throws Exception {
    // A one-element array lets the test move the head position the proxy reports between reads.
    long[] headUs = {0L};
    AudioOutput output = (AudioOutput) Proxy.newProxyInstance(AudioOutput.class.getClassLoader(),
        new Class<?>[] {AudioOutput.class}, (proxy, method, args) -> {
          switch (method.getName()) {
            case "getPositionUs": return headUs[0];
            // write takes each buffer whole by moving its position to its limit.
            case "write": ((ByteBuffer) args[0]).position(((ByteBuffer) args[0]).limit()); return true;
            default: return null;
          }
        });
    AdaptiveAudioClockOutput clock = new AdaptiveAudioClockOutput(output, 8000, 2);
    // The speed is set before the flush, so after it the clock must still run at 2.
    clock.setPlaybackParameters(new PlaybackParameters(2f));
    clock.flush();
    clock.play();
    // 16000 bytes are one second at 8 kHz mono 16-bit, more than the test plays through.
    clock.write(ByteBuffer.allocate(16000), 1, 0);
    headUs[0] = 100_000L;
    // With the head at 100_000 µs, the clock reads the same.
    assertEquals(100_000L, clock.getPositionUs());
    SystemClock.sleep(100);
    headUs[0] = 300_000L;
    // 100 ms of wall time at speed 2 add 200 ms of audio: 100_000 + 200_000 = 300_000 µs.
    assertEquals(300_000L, clock.getPositionUs());
  }
}
