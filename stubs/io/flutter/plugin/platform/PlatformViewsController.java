// Stands in for the Flutter engine's PlatformViewsController: keeps the registered factories, and
// creates and disposes the views that the Dart side asks for.
package io.flutter.plugin.platform;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class PlatformViewsController implements PlatformViewRegistry {
  private final Map<String, PlatformViewFactory> factories = new HashMap<>();
  private final Map<Integer, PlatformView> views = new HashMap<>();

  public PlatformViewRegistry getRegistry() {
    return this;
  }

  /** A second factory for the same view type is refused, as the engine does. */
  @Override
  public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
    return factories.putIfAbsent(viewTypeId, factory) == null;
  }

  public PlatformView createView(Context context, int viewId, String viewTypeId, Object args) {
    PlatformViewFactory factory = factories.get(viewTypeId);
    if (factory == null) {
      throw new IllegalStateException("No factory for view type " + viewTypeId);
    }
    PlatformView view = factory.create(context, viewId, args);
    views.put(viewId, view);
    return view;
  }

  public void disposeView(int viewId) {
    PlatformView view = views.remove(viewId);
    if (view != null) {
      view.dispose();
    }
  }
}
