// Stands in for the Flutter engine's FlutterActivity: creates the engine, lets the subclass
// configure it, hands the activity to the ActivityAware plugins and sends lifecycle states. The
// engine is kept across a configuration change, as a cached engine is.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
  private static FlutterEngine engineKeptForConfigChange;
  private FlutterEngine flutterEngine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    boolean afterConfigChange = engineKeptForConfigChange != null;
    flutterEngine = afterConfigChange ? engineKeptForConfigChange : new FlutterEngine(this);
    engineKeptForConfigChange = null;
    configureFlutterEngine(flutterEngine);
    flutterEngine.getPlugins().attachToActivity(this, afterConfigChange);
  }

  public void configureFlutterEngine(FlutterEngine flutterEngine) {}

  @Override
  protected void onResume() {
    super.onResume();
    flutterEngine.getLifecycleChannel().appIsResumed();
  }

  @Override
  protected void onPause() {
    super.onPause();
    flutterEngine.getLifecycleChannel().appIsPaused();
  }

  @Override
  protected void onDestroy() {
    boolean configChange = isChangingConfigurations();
    flutterEngine.getPlugins().detachFromActivity(configChange);
    if (configChange) {
      engineKeptForConfigChange = flutterEngine;
    } else {
      flutterEngine.getPlugins().removeAll();
    }
    super.onDestroy();
  }
}
