// Stand-in for the Flutter engine's Android embedding: see FlutterPlugin.java.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import android.content.Intent;
import io.flutter.plugin.common.PluginRegistry;
import java.util.ArrayList;
import java.util.List;

/** The attached activity; the host hands each new intent of it to the listeners. */
public class ActivityPluginBinding {
  private final Activity activity;
  private final List<PluginRegistry.NewIntentListener> newIntentListeners = new ArrayList<>();

  public ActivityPluginBinding(Activity activity) {
    this.activity = activity;
  }

  public Activity getActivity() {
    return activity;
  }

  public void addOnNewIntentListener(PluginRegistry.NewIntentListener listener) {
    newIntentListeners.add(listener);
  }

  public void removeOnNewIntentListener(PluginRegistry.NewIntentListener listener) {
    newIntentListeners.remove(listener);
  }

  /** Host side: the activity received a new intent. */
  public void onNewIntent(Intent intent) {
    for (PluginRegistry.NewIntentListener listener : new ArrayList<>(newIntentListeners)) {
      listener.onNewIntent(intent);
    }
  }
}
