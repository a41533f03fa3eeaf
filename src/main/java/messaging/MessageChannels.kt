/*
 * Routes every call on the "url_handler" method channel to one Kotlin callback.
 */
package messaging

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

object MessageChannels {
    /** The channel on which the Dart side sends URLs. */
    const val URL_CHANNEL = "url_handler"

    /**
     * Each message's argument, a URL string, goes to [handler] with the reply to send back.
     */
    fun setMessageHandler(messenger: BinaryMessenger, handler: (String, MethodChannel.Result) -> Unit) {
        // The method name is ignored. A null or non-string argument makes the cast throw before
        // handler runs.
        MethodChannel(messenger, URL_CHANNEL).setMethodCallHandler { call, result ->
            handler(call.arguments as String, result)
        }
    }
}
