// Stands in for the Flutter engine: no Dart runs here. It holds the messenger (whose getDartSide()
// plays the Dart side), the lifecycle channel, the plugin registry and the platform views.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.systemchannels.LifecycleChannel;
import io.flutter.plugin.platform.PlatformViewsController;

public class FlutterEngine {
  private final DartExecutor dartExecutor = new DartExecutor();
  private final LifecycleChannel lifecycleChannel = new LifecycleChannel(dartExecutor);
  private final PlatformViewsController platformViewsController = new PlatformViewsController();
  private final PluginRegistry plugins;

  public FlutterEngine(Context context) {
    plugins = new PluginRegistry(new FlutterPlugin.FlutterPluginBinding(
        context.getApplicationContext(), dartExecutor, platformViewsController.getRegistry()));
  }

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }

  public LifecycleChannel getLifecycleChannel() {
    return lifecycleChannel;
  }

  public PluginRegistry getPlugins() {
    return plugins;
  }

  public PlatformViewsController getPlatformViewsController() {
    return platformViewsController;
  }
}
