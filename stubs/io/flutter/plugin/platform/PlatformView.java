// Stand-in for the Flutter engine's Android embedding: see FlutterPlugin.java.
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
  View getView();

  void dispose();
}
