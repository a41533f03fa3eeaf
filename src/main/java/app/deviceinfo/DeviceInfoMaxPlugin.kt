/*
 * Exposes device information to Flutter over the "device_info_max" method channel. Attaching to
 * the engine keeps the application context, registers this class as the handler and starts the
 * advertising ID fetch early, so the stored ID may be ready before Dart first asks for it.
 */
package app.deviceinfo

import android.content.Context
import android.os.Build
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class DeviceInfoMaxPlugin: FlutterPlugin, MethodCallHandler {
  private lateinit var channel : MethodChannel
  private lateinit var context: Context

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    context = flutterPluginBinding.applicationContext
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "device_info_max")
    channel.setMethodCallHandler(this)
    DeviceInfoHelper.fetchAdvertisingId(context)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    // Only "getPlatformVersion" is matched by name; every other method name gets the full device
    // info map.
    if (call.method == "getPlatformVersion") {
      result.success("Android_" + Build.VERSION.RELEASE)
    } else {
      result.success(getDeviceInfo(context));
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  private fun getDeviceInfo(context: Context): Map<String, Any?> {
    // Values are strings or null, and deviceId is null until an advertising ID has been stored.
    // Brand and model are URL-encoded, so "Google" and "Pixel 7" become "Google_Pixel+7".
    return hashMapOf(
      "deviceId" to DeviceInfoHelper.getDeviceId(context),
      "systemLanguage" to DeviceInfoHelper.getSystemLanguage(),
      "systemVersion" to "Android_" + Build.VERSION.RELEASE,
      "androidSdkInit" to Build.VERSION.SDK_INT.toString(),
      "phoneModel" to java.net.URLEncoder.encode(Build.BRAND + "_" + Build.MODEL, "UTF-8"),
      "timeZone" to DeviceInfoHelper.getTimeZoneOffset(),
      "timeZoneIdentifier" to DeviceInfoHelper.getTimeZoneId(),
      "systemRegion" to DeviceInfoHelper.getSystemRegion(),
      "carrierRegion" to CarrierInfo.from(context).carrierRegion(),
      "mcc_mnc" to CarrierInfo.from(context).mccMnc()
    )
  }
}
