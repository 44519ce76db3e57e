/*
 * Gives the Flutter engine a plugin class to register; both its attach and detach callbacks are
 * empty.
 */
package dev.isar.isar_plus_flutter_libs;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class IsarPlusFlutterLibsPlugin implements FlutterPlugin {
  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {}

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {}
}
