/*
 * Creates BeautyCameraView instances for Flutter and keeps the most recently created one through
 * the onCameraView callback. Each command method forwards to that view and does nothing if no view
 * has been created yet.
 */
package app.beauty.camera

import android.content.Context

import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class BeautyCameraViewFactory : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    private var cameraView: BeautyCameraView? = null

    /**
     * Each newly created view replaces the earlier one, so commands reach only the newest view.
     */
    private fun onCameraView(v: BeautyCameraView) {
        cameraView = v
    }

    fun startRecording(videoPath: String) {
        cameraView?.startRecording(videoPath)
    }

    fun takePhoto(path: String, onResult: (String?)->Unit) {
        cameraView?.takePhoto(path, onResult)
    }

    fun switchCamera() {
        cameraView?.switchCamera()
    }

    fun stopRecording(onResult: (String?)->Unit) {
        cameraView?.stopRecording(onResult)
    }

    override fun create(context: Context, id: Int, args: Any?): PlatformView {
        val creationParams = args as Map<String, Any>?
        return BeautyCameraView(context, id, creationParams, ::onCameraView)
    }
}
