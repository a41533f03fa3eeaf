// Stand-in for the Flutter engine's Android embedding: see FlutterPlugin.java.
package io.flutter.plugin.common;

import android.content.Intent;

public interface PluginRegistry {
  interface NewIntentListener {
    boolean onNewIntent(Intent intent);
  }
}
