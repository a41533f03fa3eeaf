/*
 * Keeps one shared BeautyEngine whose renderer stays null until initialize builds it; other
 * classes reach the renderer through getInstance.
 */
package app.camera

import android.content.Context
import device.DeviceUtils
import render.CameraFilter

class BeautyEngine {

    companion object {
        val instanceLazy by lazy(LazyThreadSafetyMode.NONE) { BeautyEngine() }
        fun getInstance() = instanceLazy
    }

    var renderer: CameraFilter? = null
        private set

    fun initialize(context: Context) {
        renderer = try {
            val certData = DeviceUtils.getCertData(1)
            CameraFilter.Builder(context).setInputMode(1).setOutputMode(1).setCertData(certData).build()
        } catch (e: RuntimeException) {
            // Reached when fetching the cert data or building with it throws a RuntimeException;
            // the renderer is then built again without cert data.
            CameraFilter.Builder(context).setInputMode(1).setOutputMode(1).build()
        }
    }
}
