// Stands in for the Flutter engine's FlutterTextureView: the surface Flutter would render into.
package io.flutter.embedding.android;

import android.content.Context;
import android.view.TextureView;

public class FlutterTextureView extends TextureView {
  public FlutterTextureView(Context context) {
    super(context);
  }
}
