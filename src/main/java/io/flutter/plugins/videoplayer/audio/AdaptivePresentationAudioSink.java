/*
 * Forwards to a wrapped AudioSink but rewrites each PCM buffer's presentation time through an
 * AudioClockDiscontinuityController, which receives the sample rate and frame size at configure
 * and each buffer's frame count. When the controller asks, a discontinuity is signalled to the
 * delegate before the buffer is passed on, and the controller commits a buffer only once the
 * delegate handles it in full. Non-PCM input bypasses the controller; flush, reset and release
 * clear it along with the pending partial buffer.
 */
package io.flutter.plugins.videoplayer.audio;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.ForwardingAudioSink;

import java.nio.ByteBuffer;

final class AdaptivePresentationAudioSink extends ForwardingAudioSink {
  private final AudioClockDiscontinuityController discontinuityController =
      new AudioClockDiscontinuityController();
  private int sampleRate;
  private int pcmFrameSize;
  /** A buffer the delegate took only part of, and its whole frame count, until it is accepted. */
  private ByteBuffer pendingBuffer;
  private long pendingFrameCount;

  AdaptivePresentationAudioSink(AudioSink sink) {
    super(sink);
  }

  @Override
  public void configure(Format inputFormat, int specifiedBufferSize, int[] outputChannels)
      throws ConfigurationException {
    super.configure(inputFormat, specifiedBufferSize, outputChannels);
    // Read after super.configure, so a rejected configuration leaves the previous values in place.
    sampleRate = inputFormat.sampleRate;
    pcmFrameSize = resolvePcmFrameSize(inputFormat);
    discontinuityController.configure(sampleRate, pcmFrameSize);
  }

  @Override
  public void handleDiscontinuity() {
    // The controller hears of the discontinuity before the delegate.
    discontinuityController.onDiscontinuity();
    super.handleDiscontinuity();
  }

  @Override
  public boolean handleBuffer(ByteBuffer buffer, long presentationTimeUs, int encodedAccessUnitCount)
      throws InitializationException, WriteException {
    // Without a PCM frame size the presentation time passes through unchanged.
    if (pcmFrameSize <= 0 || sampleRate <= 0) {
      return super.handleBuffer(buffer, presentationTimeUs, encodedAccessUnitCount);
    }

    // Counts whole frames in the remaining bytes. For example, 4,096 bytes at 4 bytes per frame is
    // 1,024. A buffer offered again after a partial write keeps the count of its first offer.
    long frameCount = buffer == pendingBuffer ? pendingFrameCount : buffer.remaining() / pcmFrameSize;
    AudioClockDiscontinuityController.ResolvedPresentation presentation =
        discontinuityController.resolve(presentationTimeUs, frameCount);

    if (presentation.signalDiscontinuity) {
      super.handleDiscontinuity();
    }

    try {
      boolean accepted =
          super.handleBuffer(buffer, presentation.presentationTimeUs, encodedAccessUnitCount);
      // A commit happens only on acceptance, because a rejected buffer is offered again with what
      // the delegate left of it.
      if (accepted) {
        discontinuityController.commit(presentation.presentationTimeUs, frameCount);
      }
      pendingBuffer = accepted ? null : buffer;
      pendingFrameCount = frameCount;
      return accepted;
    } catch (RuntimeException e) {
      // Only exceptions the controller classifies as unexpected discontinuities are absorbed: both
      // sides get a discontinuity and false makes the caller offer the buffer again; any other
      // exception is rethrown.
      if (!AudioClockDiscontinuityController.isUnexpectedDiscontinuity(e)) {
        throw e;
      }
      super.handleDiscontinuity();
      discontinuityController.onDiscontinuity();
      return false;
    }
  }

  @Override
  public void flush() {
    // pendingBuffer is matched by identity, so a buffer object reused after a flush would
    // otherwise inherit an old frame count.
    discontinuityController.reset();
    pendingBuffer = null;
    super.flush();
  }

  @Override
  public void reset() {
    discontinuityController.reset();
    pendingBuffer = null;
    super.reset();
  }

  @Override
  public void release() {
    discontinuityController.reset();
    pendingBuffer = null;
    super.release();
  }

  /**
   * Frame size from the input Format's channel count: 24-bit audio with 6 channels gives 18 bytes;
   * non-linear PCM gives -1, which sends buffers straight to the delegate.
   */
  private static int resolvePcmFrameSize(Format format) {
    int pcmEncoding = format.pcmEncoding;
    if (!isLinearPcm(pcmEncoding) || format.channelCount <= 0) {
      return -1;
    }
    return format.channelCount * bytesPerSample(pcmEncoding);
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

  private static boolean isLinearPcm(int encoding) {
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
