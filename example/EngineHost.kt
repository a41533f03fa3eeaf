/*
 * Drives Flutter plugins from a Robolectric test the way the engine would: one Application
 * context, messenger and platform view registry go into a single FlutterPluginBinding that every
 * attached plugin shares. After the plugins are attached, call sends a method call through the
 * messenger and waits on the main looper for the Reply, and listen gathers event-channel events
 * into a list the caller reads later.
 */
package example

import android.app.Activity
import android.app.Application
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformViewRegistry
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host's part, as the Flutter engine plays it: attaches plugins to one stand-in engine, sends
 * method calls with arguments as the standard codec gives them, and waits for their replies.
 */
class EngineHost {
    val context: Application = RuntimeEnvironment.getApplication()
    val messenger = BinaryMessenger()
    val platformViewRegistry = PlatformViewRegistry()
    val binding = FlutterPlugin.FlutterPluginBinding(context, messenger, platformViewRegistry)

    fun attach(plugin: FlutterPlugin): EngineHost {
        plugin.onAttachedToEngine(binding)
        return this
    }

    fun attachActivity(plugin: ActivityAware, activity: Activity): ActivityPluginBinding =
        ActivityPluginBinding(activity).also { plugin.onAttachedToActivity(it) }

    /** Sends a method call and runs the main looper until it is answered (at most [timeoutMs]). */
    fun call(channel: String, method: String, arguments: Any? = null, timeoutMs: Long = 10_000): Reply {
        val reply = Reply()
        // The reply is passed as the call's result; answered turns true only when one of its three
        // result methods runs.
        messenger.invokeMethod(channel, method, arguments, reply)
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!reply.answered && System.currentTimeMillis() < deadline) {
            // Idling runs whatever is queued on the main looper, and the 5 ms sleep gives other
            // threads time to answer. With the default 10 000 ms the loop gives up after about ten
            // seconds and returns the reply unanswered.
            shadowOf(Looper.getMainLooper()).idle()
            if (!reply.answered) Thread.sleep(5)
        }
        return reply
    }

    /** Listens on an event channel; its events are collected in the returned list. */
    fun listen(channel: String, arguments: Any?): MutableList<Any?> {
        val events = mutableListOf<Any?>()
        messenger.listen(channel, arguments, EventChannel.EventSink { events.add(it) })
        return events
    }

    class Reply : MethodChannel.Result {
        var answered = false
        var value: Any? = null
        var errorCode: String? = null
        var notImplemented = false

        override fun success(result: Any?) {
            value = result
            answered = true
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            this.errorCode = errorCode
            answered = true
        }

        override fun notImplemented() {
            notImplemented = true
            answered = true
        }

        /**
         * The checks run in order, so an error code wins over a value, and "no reply" shows only
         * when nothing answered at all.
         */
        override fun toString() = when {
            errorCode != null -> "error $errorCode"
            notImplemented -> "notImplemented"
            !answered -> "no reply"
            else -> value.toString()
        }
    }
}
