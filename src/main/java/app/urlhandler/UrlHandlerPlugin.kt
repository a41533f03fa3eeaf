/*
 * Registers a message handler that passes each received url to UrlLauncher.openUrl and replies
 * with the Boolean it returns.
 */
package app.urlhandler

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import messaging.MessageChannels

object UrlHandlerPlugin {
    fun attach(context: Context, messenger: BinaryMessenger) {
        registerHandler(context, messenger)
    }

    private fun registerHandler(context: Context, messenger: BinaryMessenger) {
        MessageChannels.setMessageHandler(messenger) { url, result ->
            result.success(UrlLauncher.openUrl(context, url))
        }
    }
}
