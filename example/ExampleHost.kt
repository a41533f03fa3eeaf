/*
 * Runs every plugin once through EngineHost inside Robolectric. All plugins are attached to one
 * host, and the ActivityAware ones also to a set-up Activity. A camera platform view is created,
 * and a fixed list of method calls is sent one after another, with each reply printed. The
 * camera's takePhoto call goes last and is answered by driving one frame by hand.
 */
package example

import android.app.Activity
import app.beauty.camera.BeautyCameraView
import app.belrotra.BelroTraPlugin
import app.camera.BeautyPlugin
import app.deviceinfo.DeviceInfoMaxPlugin
import app.mlkit.MlkitUiPlugin
import app.notification.NotificationServicePlugin
import app.urlhandler.UrlHandlerPlugin
import floatwindow.FloatWindowPlugin
import messaging.MessageChannels
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start: plays the host's part once. Every plugin is attached to one stand-in engine, the
 * ActivityAware ones to a real Activity, and one call is sent on each channel; each reply is printed.
 * Run by the README's start command, not by `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun start() {
        val host = EngineHost()
        // setup() takes the Activity through its create, start and resume steps before any plugin
        // sees it.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val belroTra = BelroTraPlugin()
        val notification = NotificationServicePlugin()
        listOf(belroTra, DeviceInfoMaxPlugin(), BeautyPlugin(), MlkitUiPlugin(), notification, FloatWindowPlugin())
            .forEach { host.attach(it) }
        // This plugin is attached through its own static entry with the context and messenger, not
        // through the shared binding.
        UrlHandlerPlugin.attach(host.context, host.messenger)
        host.attachActivity(belroTra, activity)
        host.attachActivity(notification, activity)
        // The view gets id 0 and null creation arguments. The cast fails if the registered factory
        // builds anything other than a BeautyCameraView.
        val cameraView = host.platformViewRegistry.createView("beauty_camera_for_faceunity", activity, 0, null) as BeautyCameraView

        val dir = host.context.cacheDir
        val width = 4
        val height = 2
        // NV21 holds a full luma plane plus half as many chroma bytes, so 4×2 gives 8 + 4 = 12
        // bytes.
        val nv21 = ByteArray(width * height * 3 / 2) { 128.toByte() }
        val calls = listOf(
            Triple("prohibit_screen", "screenshotOFF", null),
            Triple("device_info_max", "getDeviceInfo", null),
            Triple("beauty", "faceBeauty", arrayListOf(hashMapOf("type" to 0, "pro" to 0.6))),
            Triple("agora_rtc_rawdata", "registerVideoFrameObserver", 7),
            Triple("mlkit_ui", "saveInputImage", hashMapOf(
                "imageData" to hashMapOf("bytes" to nv21, "width" to width, "height" to height, "rotation" to 90, "format" to 17),
                "path" to File(dir, "input.jpg").path)),
            Triple("notification_service", "getAndroidSDKInt", null),
            Triple("float_window", "hasFloatPerms", null),
            Triple(MessageChannels.URL_CHANNEL, "openUrl", "mailto:someone@example.com"),
        )
        // Calls go strictly in order, and each waits up to EngineHost's default timeout before the
        // next one is sent.
        for ((channel, method, arguments) in calls) {
            println("$channel.$method -> ${host.call(channel, method, arguments)}")
        }
        // The photo is taken from the next frame, which the view's frame callback receives on the GL thread.
        val photo = EngineHost.Reply()
        host.messenger.invokeMethod("beauty_camera", "takePhoto", File(dir, "photo.jpg").path, photo)
        cameraView.processFrame(null, 0, width, height, null, 0)
        // The looper is not idled after the frame, so the reply prints as it stands; if it is
        // still unanswered it reads "no reply".
        println("beauty_camera.takePhoto -> $photo")
    }
}
