/*
 * Exposes a "prohibit_screen" method channel that lets the Dart side turn FLAG_SECURE on or off
 * for the host activity's window, blocking or allowing screenshots and screen recording, and
 * report the Android release string. Engine attachment creates the channel and registers this
 * object as its handler, while activity attachment stores the activity whose window the screenshot
 * calls change. Those two calls need onAttachedToActivity to have run first, since activity is
 * lateinit.
 */
package app.belrotra

import android.app.Activity
import android.content.Context
import android.os.Build
import android.view.WindowManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class BelroTraPlugin: FlutterPlugin, MethodCallHandler, ActivityAware
{
  private lateinit var channel : MethodChannel
  private lateinit var context : Context
  private lateinit var activity : Activity

  override fun onAttachedToActivity(binding: ActivityPluginBinding)
  {
    // Keeps the activity so later channel calls can reach its window.
    activity = binding.getActivity()
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "prohibit_screen")
    channel.setMethodCallHandler(this)
    context = flutterPluginBinding.applicationContext
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    if (call.method == "getPlatformVersion")
    {
      // Replies with "Android " followed by the device's release string.
      result.success("Android ${Build.VERSION.RELEASE}")
    }
    else if (call.method == "screenshotOFF")
    {
      // FLAG_SECURE makes the system treat the window's content as secure, so captures of it are
      // blocked.
      activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE)
      result.success(true)
    }
    else if (call.method == "screenshotON")
    {
      // Clearing the flag allows captures again; the reply is true either way.
      activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
      result.success(true)
    }
    else
    {
      // Any other method name is reported back as unimplemented.
      result.notImplemented()
    }
  }

  override fun onDetachedFromActivity() {}

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
  {
    // A configuration change brings a new activity instance, so the reference is replaced to keep
    // window calls on the live window.
    activity = binding.getActivity()
  }

  override fun onDetachedFromActivityForConfigChanges() {}

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Unregisters the handler so no calls reach this object after detaching.
    channel.setMethodCallHandler(null)
  }
}
