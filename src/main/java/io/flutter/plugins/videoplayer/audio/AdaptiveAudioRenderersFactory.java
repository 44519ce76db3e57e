/*
 * Renderers factory whose audio sink is a DefaultAudioSink with playback parameters off and
 * outputs from AdaptiveAudioClockOutputProvider, wrapped in AdaptivePresentationAudioSink.
 */
package io.flutter.plugins.videoplayer.audio;

import android.content.Context;

import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;

public final class AdaptiveAudioRenderersFactory extends DefaultRenderersFactory {
  public AdaptiveAudioRenderersFactory(Context context) {
    super(context);
    // buildAudioSink forces both options off again, so the sink does not depend on the values the
    // factory passes it.
    setEnableAudioTrackPlaybackParams(false);
    setEnableAudioOutputPlaybackParameters(false);
  }

  @Override
  protected AudioSink buildAudioSink(
      Context context, boolean enableFloatOutput, boolean enableAudioOutputPlaybackParameters) {
    AudioSink delegate =
        new DefaultAudioSink.Builder(context)
            .setEnableFloatOutput(enableFloatOutput)
            .setEnableAudioTrackPlaybackParams(false)
            .setEnableAudioOutputPlaybackParameters(false)
            .setAudioOutputProvider(AdaptiveAudioClockOutputProvider.create(context))
            .build();
    return new AdaptivePresentationAudioSink(delegate);
  }
}
