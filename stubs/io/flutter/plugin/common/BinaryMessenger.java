// Stand-in for the Flutter engine's Android embedding: see FlutterPlugin.java. As the engine's
// stand-in it keeps what each channel registered, and its host side delivers calls to them with
// arguments as the standard codec gives them.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
  final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
  final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

  /** Host side: sends a method call on a channel; with no handler there, notImplemented. */
  public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
    MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
    if (handler == null) {
      result.notImplemented();
    } else {
      // Passes the arguments exactly as given, with no encoding; the engine instead decodes each
      // call from bytes.
      handler.onMethodCall(new MethodCall(method, arguments), result);
    }
  }

  /** Host side: listens on an event channel. */
  public void listen(String channel, Object arguments, EventChannel.EventSink events) {
    streamHandlers.get(channel).onListen(arguments, events);
  }

  /** Host side: cancels a stream of an event channel. */
  public void cancel(String channel, Object arguments) {
    streamHandlers.get(channel).onCancel(arguments);
  }
}
