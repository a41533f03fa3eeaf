/*
 * Answers calls on the Flutter method channel "float_window" by delegating to FloatWindowHelper.
 * The helper checks and requests the overlay permission, shows or hides the floating window,
 * records whether the app is homed, and starts a permission check. Every handled call replies
 * success at once: the permission query replies with a Boolean, all others with null.
 */
package floatwindow

import android.content.Context
import com.dream.float_window.FloatWindowHelper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * Flutter 与悬浮窗处理类对接
 */
class FloatWindowPlugin: FlutterPlugin,
  MethodCallHandler {

  private lateinit var channel: MethodChannel
  /**
   * The application context, set on attach, so it stays valid for helper calls beyond any single
   * activity.
   */
  private lateinit var context: Context

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    context = flutterPluginBinding.applicationContext
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "float_window")
    channel.setMethodCallHandler(this)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Only unregisters the handler; the context field keeps its last value.
    channel.setMethodCallHandler(null)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "hasFloatPerms" -> {
        result.success(FloatWindowHelper.canDrawOverlays(context))
      }
      "showFloatWindow" -> {
        FloatWindowHelper.showFloatWindow(context)
        result.success(null)
      }
      "dismissFloatWindow" -> {
        FloatWindowHelper.hideFloatWindow(context)
        result.success(null)
      }
      "goGetFloatWindowPermission" -> {
        FloatWindowHelper.requestOverlayPermission(context)
        result.success(null)
      }
      "setAppHomed" -> {
        val isHomed = call.arguments
        // A non-Boolean argument is ignored, but the call is still answered with success.
        if( isHomed is Boolean ) {
          FloatWindowHelper.setAppHomed(isHomed)
        }
        result.success(null)
      }
      "pullApp2Front" -> {
        FloatWindowHelper.startPermissionCheck(context)
        result.success(null)
      }
      else -> result.notImplemented()
    }
  }

}
