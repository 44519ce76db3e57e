/*
 * Builds the default AudioTrack-based output provider and wraps each output it creates in
 * AdaptiveAudioClockOutput, passing the sample rate and the frame size derived from encoding and
 * channel mask. Each output config it returns has offload, gapless offload and playback parameters
 * turned off.
 */
package io.flutter.plugins.videoplayer.audio;

import android.content.Context;

import androidx.media3.exoplayer.audio.AudioOutput;
import androidx.media3.exoplayer.audio.AudioOutputProvider;
import androidx.media3.exoplayer.audio.AudioTrackAudioOutputProvider;
import androidx.media3.exoplayer.audio.ForwardingAudioOutputProvider;

public final class AdaptiveAudioClockOutputProvider extends ForwardingAudioOutputProvider {
  private AdaptiveAudioClockOutputProvider(AudioOutputProvider audioOutputProvider) {
    super(audioOutputProvider);
  }

  public static AudioOutputProvider create(Context context) {
    // The flag is static, so setting it here affects every AudioTrackAudioOutputProvider in the
    // process.
    AudioTrackAudioOutputProvider.failOnSpuriousAudioTimestamp = false;
    AudioTrackAudioOutputProvider wrapped =
        new AudioTrackAudioOutputProvider.Builder(context).build();
    return new AdaptiveAudioClockOutputProvider(wrapped);
  }

  @Override
  public OutputConfig getOutputConfig(FormatConfig formatConfig)
      throws ConfigurationException {
    return super.getOutputConfig(formatConfig).buildUpon()
        .setIsOffload(false)
        .setUseOffloadGapless(false)
        .setUsePlaybackParameters(false)
        .build();
  }

  @Override
  public AudioOutput getAudioOutput(OutputConfig outputConfig)
      throws InitializationException {
    // The frame size comes from the output config, so a non-PCM output gets -1.
    AudioOutput delegate = super.getAudioOutput(outputConfig);
    int pcmFrameSize = AdaptiveAudioClockOutput.resolvePcmFrameSize(
        outputConfig.encoding, outputConfig.channelMask);
    return new AdaptiveAudioClockOutput(delegate, outputConfig.sampleRate, pcmFrameSize);
  }
}
