/*
 * Keeps audio buffer timestamps continuous by comparing each incoming presentation time with where
 * the last committed buffer should have ended. Small drift passes through, moderate drift is
 * pulled back to within a fixed bound, and large jumps start a passthrough recovery window.
 * Callers configure the sample rate and frame size, then call resolve for each buffer and commit
 * with the output time and frame count that anchors the next comparison. Until the first commit,
 * after a reset, and during recovery, timestamps pass through unchanged.
 */
package io.flutter.plugins.videoplayer.audio;

/** Deterministic timestamp continuity state machine. */
final class AudioClockDiscontinuityController {
  private static final long SOFT_DEVIATION_US = 50_000L;
  private static final long HARD_DEVIATION_US = 180_000L;
  private static final int RECOVERY_PASSTHROUGH_BUFFERS = 12;

  static final class ResolvedPresentation {
    final long presentationTimeUs;
    final boolean signalDiscontinuity;
    final boolean passthrough;

    ResolvedPresentation(long presentationTimeUs, boolean signalDiscontinuity, boolean passthrough) {
      this.presentationTimeUs = presentationTimeUs;
      this.signalDiscontinuity = signalDiscontinuity;
      this.passthrough = passthrough;
    }
  }

  private int sampleRate;
  private int pcmFrameSize;
  private boolean hasAnchor;
  private long lastPresentationTimeUs;
  private long lastSubmittedFrames;
  private int recoveryBuffersRemaining;

  void configure(int sampleRate, int pcmFrameSize) {
    this.sampleRate = sampleRate;
    this.pcmFrameSize = pcmFrameSize;
    reset();
  }

  void reset() {
    hasAnchor = false;
    lastPresentationTimeUs = 0L;
    lastSubmittedFrames = 0L;
    recoveryBuffersRemaining = 0;
  }

  void onDiscontinuity() {
    beginRecovery();
  }

  ResolvedPresentation resolve(long incomingPresentationTimeUs, long incomingSubmittedFrames) {
    long incoming = Math.max(0L, incomingPresentationTimeUs);
    if (pcmFrameSize <= 0 || sampleRate <= 0) {
      return new ResolvedPresentation(incoming, false, true);
    }
    if (recoveryBuffersRemaining > 0) {
      recoveryBuffersRemaining--;
      return new ResolvedPresentation(incoming, false, true);
    }
    if (!hasAnchor) {
      return new ResolvedPresentation(incoming, false, true);
    }

    // The expected time is the last anchor plus the duration of its frames; at 48000 Hz, 960
    // frames add 20000 us.
    long expectedUs = lastPresentationTimeUs + framesToDurationUs(lastSubmittedFrames);
    long deviationUs = incoming - expectedUs;
    long absoluteDeviationUs = Math.abs(deviationUs);
    if (absoluteDeviationUs >= HARD_DEVIATION_US) {
      beginRecovery();
      // The buffer that triggered the jump counts as the first of the twelve passthrough buffers,
      // so eleven more follow.
      recoveryBuffersRemaining--;
      return new ResolvedPresentation(incoming, true, true);
    }
    if (absoluteDeviationUs >= SOFT_DEVIATION_US) {
      // With 1000000 expected and 1120000 incoming, the 120000 deviation is clamped to 50000,
      // giving 1050000.
      long repaired = expectedUs + clamp(deviationUs, -SOFT_DEVIATION_US, SOFT_DEVIATION_US);
      return new ResolvedPresentation(Math.max(0L, repaired), false, false);
    }
    return new ResolvedPresentation(incoming, false, false);
  }

  void commit(long outputPresentationTimeUs, long submittedFrames) {
    hasAnchor = true;
    lastPresentationTimeUs = Math.max(0L, outputPresentationTimeUs);
    lastSubmittedFrames = Math.max(0L, submittedFrames);
  }

  private void beginRecovery() {
    hasAnchor = false;
    lastPresentationTimeUs = 0L;
    lastSubmittedFrames = 0L;
    recoveryBuffersRemaining = RECOVERY_PASSTHROUGH_BUFFERS;
  }

  private long framesToDurationUs(long frames) {
    if (sampleRate <= 0) {
      return 0L;
    }
    // Integer division truncates toward zero, so fractional microseconds are dropped.
    return frames * 1_000_000L / sampleRate;
  }

  private static long clamp(long value, long min, long max) {
    return Math.max(min, Math.min(max, value));
  }

  /**
   * Matches on the class name or the message text, so the exception type itself is never
   * referenced.
   */
  static boolean isUnexpectedDiscontinuity(Throwable throwable) {
    if (throwable == null) {
      return false;
    }
    if (throwable.getClass().getName().contains("UnexpectedDiscontinuityException")) {
      return true;
    }
    String message = throwable.getMessage();
    return message != null
        && message.contains("Unexpected audio track timestamp discontinuity");
  }
}
