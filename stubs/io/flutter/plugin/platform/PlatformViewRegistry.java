// Stand-in for the Flutter engine's Android embedding: see FlutterPlugin.java.
package io.flutter.plugin.platform;

import android.content.Context;
import java.util.HashMap;
import java.util.Map;

public class PlatformViewRegistry {
  private final Map<String, PlatformViewFactory> factories = new HashMap<>();

  public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
    if (factories.containsKey(viewTypeId)) {
      return false;
    }
    factories.put(viewTypeId, factory);
    return true;
  }

  /** Host side: creates a view of a registered type, as the engine does when Dart embeds one. */
  public PlatformView createView(String viewTypeId, Context context, int viewId, Object args) {
    return factories.get(viewTypeId).create(context, viewId, args);
  }
}
