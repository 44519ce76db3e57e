/*
 * Wraps a media3 AudioOutput and reports a playback position that is held back when the hardware
 * reading runs ahead of the audio handed over or steps backwards. write() counts whole PCM frames
 * the delegate consumed; getPositionUs reads the AudioTrack playback head, extends it past 32-bit
 * wraparound, and clamps it between the last reported position and the lesser of the submitted
 * audio's duration and a wall-clock extrapolation at the current speed. play and pause re-anchor
 * the wall clock, while flush and release zero the counters so the next reading starts over.
 */
package io.flutter.plugins.videoplayer.audio;

import android.media.AudioTrack;
import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.exoplayer.audio.AudioOutput;
import androidx.media3.exoplayer.audio.AudioTrackAudioOutput;
import androidx.media3.exoplayer.audio.ForwardingAudioOutput;

import java.nio.ByteBuffer;

final class AdaptiveAudioClockOutput extends ForwardingAudioOutput {
  private final AudioTrack audioTrack;
  private final int sampleRate;
  private final int pcmFrameSize;
  /**
   * Last position returned by getPositionUs, and on the next line the elapsed-realtime
   * microseconds at which it was recorded or play/pause last ran; together they anchor the
   * extrapolation.
   */
  private long lastStablePositionUs;
  private long lastRealtimeUs;
  /**
   * Whole PCM frames consumed by write(). Zeroed on flush and release.
   */
  private long submittedFrames;
  /**
   * Last raw 32-bit head reading and how many times it has wrapped past 2^32 frames; together they
   * form a 64-bit frame count.
   */
  private long lastPlaybackHeadPositionFrames;
  private long playbackHeadWrapCount;
  /**
   * Cached from the playback parameters; it scales wall-clock time in the extrapolation and
   * survives flush.
   */
  private float playbackSpeed = 1f;
  private boolean playing;
  /**
   * False until a position is first reported after construction, flush or release; while false the
   * wall-clock cap is not applied.
   */
  private boolean hasStablePosition;

  AdaptiveAudioClockOutput(AudioOutput output, int sampleRate, int pcmFrameSize) {
    super(output);
    // Null when the delegate is not AudioTrack-based, in which case head readings fall back to the
    // delegate's own position.
    this.audioTrack =
        output instanceof AudioTrackAudioOutput
            ? ((AudioTrackAudioOutput) output).getAudioTrack()
            : null;
    this.sampleRate = sampleRate;
    this.pcmFrameSize = pcmFrameSize;
  }

  @Override
  public void play() {
    playing = true;
    // Re-anchoring at play keeps paused time out of the extrapolation.
    lastRealtimeUs = nowUs();
    super.play();
  }

  @Override
  public void pause() {
    playing = false;
    // While paused the extrapolation stays at the last reported position.
    lastRealtimeUs = nowUs();
    super.pause();
  }

  @Override
  public boolean write(ByteBuffer buffer, int encodedAccessUnitCount, long presentationTimeUs)
      throws AudioOutput.WriteException {
    // Frames are counted from how far the delegate advanced the buffer, so a partial write counts
    // only what it took, and each call's leftover partial frame is truncated: 4,098 bytes at 4
    // bytes per frame adds 1,024.
    int bytesBefore = buffer.position();
    boolean result = super.write(buffer, encodedAccessUnitCount, presentationTimeUs);
    int bytesConsumed = buffer.position() - bytesBefore;
    if (bytesConsumed > 0 && pcmFrameSize > 0) {
      submittedFrames += bytesConsumed / pcmFrameSize;
    }
    return result;
  }

  @Override
  public void flush() {
    resetState();
    super.flush();
  }

  /**
   * Stopping drains what was submitted, so the position keeps moving towards its end.
   */
  @Override
  public void stop() {
    super.stop();
  }

  @Override
  public void release() {
    resetState();
    playbackSpeed = 1f;
    super.release();
  }

  @Override
  public PlaybackParameters getPlaybackParameters() {
    PlaybackParameters playbackParameters = super.getPlaybackParameters();
    // The speed is recorded here too, so the extrapolation follows whatever the delegate reports.
    playbackSpeed = playbackParameters.speed;
    return playbackParameters;
  }

  @Override
  public void setPlaybackParameters(PlaybackParameters playbackParameters) {
    playbackSpeed = playbackParameters.speed;
    super.setPlaybackParameters(playbackParameters);
  }

  @Override
  public long getPositionUs() {
    long nowUs = nowUs();
    long rawPositionUs = getPlaybackHeadPositionUs();

    // Without a sample rate frames cannot be converted, so a positive delegate position is
    // returned and remembered, and otherwise the last one is extrapolated by wall-clock time.
    if (sampleRate <= 0) {
      rawPositionUs = super.getPositionUs();
      if (rawPositionUs > 0L) {
        rememberPosition(rawPositionUs, nowUs);
        return rawPositionUs;
      }
      if (hasStablePosition) {
        return expectedPositionUs(nowUs);
      }
      return rawPositionUs;
    }

    // Example: 96,000 submitted frames at 48,000 Hz is 2,000,000 us; a last position of 1,000,000
    // us plus 20,000 us of wall time at speed 1 gives 1,020,000 us, so the cap is 1,020,000 us.
    long maxReachablePositionUs = maxReachablePositionUs(nowUs);

    if (rawPositionUs <= 0L) {
      // Before any reading nothing has been heard yet, however much audio was submitted.
      if (!hasStablePosition) {
        rememberPosition(0L, nowUs);
        return 0L;
      }
      // A zero reading after a position was known, as the stopped state returns, keeps time moving
      // up to the cap instead of jumping back.
      long continuedPositionUs = Math.max(lastStablePositionUs, maxReachablePositionUs);
      rememberPosition(continuedPositionUs, nowUs);
      return continuedPositionUs;
    }

    if (!hasStablePosition) {
      // The first positive reading is limited only by the submitted duration, as there is no
      // earlier position to extrapolate from.
      long firstPositionUs = Math.min(rawPositionUs, maxReachablePositionUs);
      rememberPosition(firstPositionUs, nowUs);
      return firstPositionUs;
    }

    long positionUs = rawPositionUs;
    // A reading behind the last position becomes that position or the cap, whichever is later; one
    // beyond the cap is cut to the cap.
    if (positionUs < lastStablePositionUs) {
      positionUs = Math.max(lastStablePositionUs, maxReachablePositionUs);
    } else if (positionUs > maxReachablePositionUs) {
      positionUs = maxReachablePositionUs;
    }
    rememberPosition(positionUs, nowUs);
    return positionUs;
  }

  private long expectedPositionUs(long nowUs) {
    if (!playing) {
      return lastStablePositionUs;
    }
    // Negative wall deltas count as zero and a non-positive speed as 1: 1,000,000 us plus 20,000
    // us at speed 1.5 gives 1,030,000 us.
    long wallDeltaUs = Math.max(0L, nowUs - lastRealtimeUs);
    float speed = playbackSpeed > 0f ? playbackSpeed : 1f;
    return lastStablePositionUs + (long) (wallDeltaUs * speed);
  }

  private long maxReachablePositionUs(long nowUs) {
    long submittedFramesUs = framesToUs(submittedFrames);
    if (!hasStablePosition) {
      return submittedFramesUs;
    }
    return Math.min(submittedFramesUs, expectedPositionUs(nowUs));
  }

  private long framesToUs(long frames) {
    if (sampleRate <= 0) {
      return 0L;
    }
    // 48,000 frames at 48,000 Hz gives 48,000 * 1,000,000 / 48,000 = 1,000,000 us.
    return frames * 1_000_000L / sampleRate;
  }

  private long getPlaybackHeadPositionUs() {
    if (audioTrack == null || sampleRate <= 0) {
      return super.getPositionUs();
    }
    if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED) {
      return 0L;
    }
    // The 32-bit head value is masked into a long so it reads as unsigned.
    long playbackHeadPositionFrames =
        audioTrack.getPlaybackHeadPosition() & 0xFFFFFFFFL;
    // A drop larger than Integer.MAX_VALUE frames is a wraparound and bumps the count
    // (4,294,967,000 then 200 is one wrap); a smaller drop returns the previous reading without
    // storing the new one.
    if (playbackHeadPositionFrames < lastPlaybackHeadPositionFrames) {
      if (lastPlaybackHeadPositionFrames - playbackHeadPositionFrames > Integer.MAX_VALUE) {
        playbackHeadWrapCount++;
      } else {
        playbackHeadPositionFrames = lastPlaybackHeadPositionFrames
            + (playbackHeadWrapCount << 32);
        return framesToUs(playbackHeadPositionFrames);
      }
    }
    lastPlaybackHeadPositionFrames = playbackHeadPositionFrames;
    playbackHeadPositionFrames = playbackHeadPositionFrames
        + (playbackHeadWrapCount << 32);
    // The head is capped at the frames counted as submitted.
    playbackHeadPositionFrames = Math.min(playbackHeadPositionFrames, submittedFrames);
    return framesToUs(playbackHeadPositionFrames);
  }

  private void rememberPosition(long positionUs, long nowUs) {
    hasStablePosition = true;
    // Negative positions are stored as 0.
    lastStablePositionUs = Math.max(0L, positionUs);
    lastRealtimeUs = nowUs;
  }

  private void resetState() {
    hasStablePosition = false;
    playing = false;
    // playbackSpeed stays: the delegate keeps its playback parameters across a flush.
    lastStablePositionUs = 0L;
    lastRealtimeUs = 0L;
    submittedFrames = 0L;
    lastPlaybackHeadPositionFrames = 0L;
    playbackHeadWrapCount = 0L;
  }

  private long nowUs() {
    // elapsedRealtimeNanos is monotonic and keeps counting through deep sleep.
    return SystemClock.elapsedRealtimeNanos() / 1000L;
  }

  /**
   * Bytes per PCM frame, or -1 for non-linear encodings or an empty mask, which turns off frame
   * counting in write(); 16-bit audio with a two-bit mask gives 2 * 2 = 4.
   */
  static int resolvePcmFrameSize(int pcmEncoding, int channelMask) {
    if (!isLinearPcm(pcmEncoding)) {
      return -1;
    }
    int channelCount = Integer.bitCount(channelMask);
    if (channelCount <= 0) {
      return -1;
    }
    return channelCount * bytesPerSample(pcmEncoding);
  }

  private static int bytesPerSample(int pcmEncoding) {
    switch (pcmEncoding) {
      case C.ENCODING_PCM_8BIT:
        return 1;
      case C.ENCODING_PCM_16BIT:
      case C.ENCODING_PCM_16BIT_BIG_ENDIAN:
        return 2;
      case C.ENCODING_PCM_24BIT:
      case C.ENCODING_PCM_24BIT_BIG_ENDIAN:
        return 3;
      case C.ENCODING_PCM_32BIT:
      case C.ENCODING_PCM_32BIT_BIG_ENDIAN:
      case C.ENCODING_PCM_FLOAT:
        return 4;
      default:
        return 2;
    }
  }

  static boolean isLinearPcm(int encoding) {
    return encoding == C.ENCODING_PCM_8BIT
        || encoding == C.ENCODING_PCM_16BIT
        || encoding == C.ENCODING_PCM_16BIT_BIG_ENDIAN
        || encoding == C.ENCODING_PCM_24BIT
        || encoding == C.ENCODING_PCM_24BIT_BIG_ENDIAN
        || encoding == C.ENCODING_PCM_32BIT
        || encoding == C.ENCODING_PCM_32BIT_BIG_ENDIAN
        || encoding == C.ENCODING_PCM_FLOAT;
  }
}
