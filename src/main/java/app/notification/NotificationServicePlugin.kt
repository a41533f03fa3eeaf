/*
 * Connects push-notification launches and the app badge between Android and Flutter. A method
 * channel answers two calls: the SDK level and setting the badge count. Both event channels share
 * this one stream handler, which tells them apart by the listen argument and keeps one sink per
 * stream. Push payloads reach Flutter through the payload sink in two ways: when Dart starts
 * listening, the launch intent is checked for an FCM payload, and when the activity gets a new
 * intent, notify-content extras are tried before FCM. The new-intent listener is added and removed
 * together with the activity binding.
 */
package app.notification

import android.content.Context
import android.content.Intent
import android.os.Build
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.mixpush.MixPushService
import com.netease.nimlib.sdk.msg.model.IMMessage
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry
import java.util.ArrayList
import u5.BadgeHelper

class NotificationServicePlugin :
    FlutterPlugin,
    MethodCallHandler,
    ActivityAware,
    PluginRegistry.NewIntentListener,
    EventChannel.StreamHandler {

    /**
     * The TypeToken subclass keeps the generic map type at runtime, so Gson can deserialize the
     * payload JSON into Map<String, Any>.
     */
    private class PayloadMapType : TypeToken<Map<String, Any>>()

    private lateinit var channel: MethodChannel

    private var deviceTokenSink: EventChannel.EventSink? = null
    private var pushPayloadSink: EventChannel.EventSink? = null

    private var context: Context? = null
    private var activityBinding: ActivityPluginBinding? = null

    /**
     * Set after the first FCM payload is handled and never reset here, so later FCM intents are
     * ignored while this plugin instance lives.
     */
    private var initialPayloadHandled: Boolean = false

    // Forwards the payload of an FCM intent to the push payload sink, at most once.
    private fun handleFcmIntent(intent: Intent): Boolean {
        // Returns false without parsing when the client mode value is not 1 or a payload was
        // already handled.
        if (NIMClient.getMode().value != 1 || initialPayloadHandled) return false
        if (NIMClient.getService(MixPushService::class.java).isFCMIntent(intent)) {
            val payloadStr = NIMClient.getService(MixPushService::class.java).parseFCMPayload(intent)
            // A null result from Gson is still passed to the sink, and the flag below is set even
            // if no sink is listening.
            val payload: Map<String, Any>? = Gson().fromJson(payloadStr, PayloadMapType().type)
            pushPayloadSink?.success(payload)
            initialPayloadHandled = true
            return true
        }
        return false
    }


    /**
     * Takes only the first message's push payload from the SDK extra, tags it with isOnline =
     * true, sends it, then removes the extra so the same intent yields nothing on a later check.
     */
    private fun handleNotifyContent(intent: Intent): Boolean {
        if (!intent.hasExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT")) return false
        val messages =
            intent.getSerializableExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT") as ArrayList<IMMessage>? ?: arrayListOf()
        if (messages.isEmpty()) return false
        val payload = messages[0].pushPayload ?: return false
        payload["isOnline"] = true
        pushPayloadSink?.success(payload)
        intent.removeExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT")
        return true
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "notification_service")
        channel.setMethodCallHandler(this)
        // Both event channels get this same handler; onListen separates them by its argument, not
        // by channel name.
        EventChannel(flutterPluginBinding.binaryMessenger, "notification_service_plugin/deviceToken")
            .setStreamHandler(this)
        EventChannel(flutterPluginBinding.binaryMessenger, "notification_service_plugin/pushPayload")
            .setStreamHandler(this)
        context = flutterPluginBinding.applicationContext
    }

    override fun onMethodCall(call: MethodCall, result: Result) {

        if (call.method == "getAndroidSDKInt") {
            result.success(Build.VERSION.SDK_INT)
            return
        }

        if (call.method == "setBadgeNumber") {
            if (BadgeHelper.isSupported(context)) {
                // A non-Int argument from Dart throws a ClassCastException here.
                val badgeNumber: Int = call.arguments as Int
                BadgeHelper.setBadgeNumber(context, badgeNumber)
                result.success(true)
            } else {
                result.success(false)
            }
            return
        }
        result.notImplemented()
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding
        activityBinding?.addOnNewIntentListener(this)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // A config-change detach drops the listener like a full detach; reattaching registers it
        // again.
        onDetachedFromActivity()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activityBinding = binding
        activityBinding?.addOnNewIntentListener(this)
    }

    override fun onDetachedFromActivity() {
        activityBinding?.removeOnNewIntentListener(this)
        activityBinding = null
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        // Only the arguments "deviceToken" and "launchPushPayload" set a sink; any other value
        // leaves both unchanged.
        when (arguments as String?) {
            "deviceToken" -> {
                deviceTokenSink = events
            }

            "launchPushPayload" -> {
                pushPayloadSink = events
                if (activityBinding != null) {
                    // Checks the intent that started the activity, so a notification tap that
                    // launched the app is delivered once Dart subscribes.
                    val intent = activityBinding!!.activity.intent
                    handleFcmIntent(intent)
                }
            }
        }
    }

    override fun onCancel(arguments: Any?) {
        when (arguments as String?) {
            "deviceToken" -> {
                deviceTokenSink = null
            }

            "launchPushPayload" -> {
                pushPayloadSink = null
            }
        }
    }


    override fun onNewIntent(intent: Intent): Boolean {
        // Notify-content extras take priority; FCM parsing runs only when they are absent or
        // empty.
        val handled = handleNotifyContent(intent)
        if (handled) {
            return true
        }
        handleFcmIntent(intent)
        // Reports the intent as handled even when neither path used it.
        return true
    }
}
