// Stands in for the Flutter engine's plugin registry: attaches plugins to the engine, and the
// ActivityAware ones to the activity that FlutterActivity hands on.
package io.flutter.embedding.engine.plugins;

import android.app.Activity;

import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import java.util.ArrayList;
import java.util.List;

public class PluginRegistry {
  private final FlutterPlugin.FlutterPluginBinding binding;
  private final List<FlutterPlugin> plugins = new ArrayList<>();
  private ActivityPluginBinding activityBinding;

  public PluginRegistry(FlutterPlugin.FlutterPluginBinding binding) {
    this.binding = binding;
  }

  /** A plugin whose class is already registered is skipped. */
  public void add(FlutterPlugin plugin) {
    if (has(plugin.getClass())) {
      return;
    }
    plugins.add(plugin);
    plugin.onAttachedToEngine(binding);
    if (activityBinding != null && plugin instanceof ActivityAware) {
      ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
    }
  }

  public boolean has(Class<? extends FlutterPlugin> pluginClass) {
    for (FlutterPlugin plugin : plugins) {
      if (plugin.getClass() == pluginClass) {
        return true;
      }
    }
    return false;
  }

  public void attachToActivity(Activity activity, boolean afterConfigChange) {
    // The binding gives only the activity; the engine's binding also offers its lifecycle and
    // hooks for permission and activity results.
    activityBinding = () -> activity;
    for (FlutterPlugin plugin : plugins) {
      if (!(plugin instanceof ActivityAware)) {
        continue;
      }
      if (afterConfigChange) {
        ((ActivityAware) plugin).onReattachedToActivityForConfigChanges(activityBinding);
      } else {
        ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
      }
    }
  }

  public void detachFromActivity(boolean forConfigChange) {
    activityBinding = null;
    for (FlutterPlugin plugin : plugins) {
      if (!(plugin instanceof ActivityAware)) {
        continue;
      }
      if (forConfigChange) {
        ((ActivityAware) plugin).onDetachedFromActivityForConfigChanges();
      } else {
        ((ActivityAware) plugin).onDetachedFromActivity();
      }
    }
  }

  /**
   * Only calls onDetachedFromEngine; the engine first detaches ActivityAware plugins from an
   * activity that is still attached.
   */
  public void removeAll() {
    for (FlutterPlugin plugin : new ArrayList<>(plugins)) {
      plugin.onDetachedFromEngine(binding);
    }
    plugins.clear();
  }
}
