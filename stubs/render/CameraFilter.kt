// Stand-in for the beauty engine SDK (a face-beauty renderer, not served by any registry): a plain
// renderer that keeps what it is told and hands every frame back as it came, without beautifying.
package render

import android.content.Context
import java.nio.ByteBuffer

class CameraFilter private constructor() {

    /** The modes and the certificate only choose the real engine's setup; the stand-in needs none. */
    class Builder(context: Context) {
        fun setInputMode(mode: Int) = this
        fun setOutputMode(mode: Int) = this
        fun setCertData(certData: ByteArray) = this
        fun build() = CameraFilter().also { initialized = true }
    }

    /** The beauty parameters; the stand-in only keeps them. */
    class FaceBeauty {
        val intensities = mutableMapOf<String, Float>()
        var filterName: String? = null
            private set

        fun setBlurIntensity(v: Float) { intensities["blur"] = v }
        fun setColorIntensity(v: Float) { intensities["color"] = v }
        fun setRedIntensity(v: Float) { intensities["red"] = v }
        fun setSharpenIntensity(v: Float) { intensities["sharpen"] = v }
        fun setEyeBrightIntensity(v: Float) { intensities["eyeBright"] = v }
        fun setToothIntensity(v: Float) { intensities["tooth"] = v }
        fun setRemovePouchIntensity(v: Float) { intensities["removePouch"] = v }
        fun setRemoveNasolabialFoldsIntensity(v: Float) { intensities["removeNasolabialFolds"] = v }
        fun setEyeEnlargingIntensity(v: Float) { intensities["eyeEnlarging"] = v }
        fun setCheekThinningIntensity(v: Float) { intensities["cheekThinning"] = v }
        fun setCheekSmallIntensity(v: Float) { intensities["cheekSmall"] = v }
        fun setChinIntensity(v: Float) { intensities["chin"] = v }
        fun setFilterName(name: String) { filterName = name }
    }

    private val faceBeauty = FaceBeauty()
    var imageOrientation = 0
        private set
    /** YUV frames rendered so far. */
    @Volatile var renderedFrames = 0
        private set

    fun getFaceBeauty() = faceBeauty

    /** Processes a frame given as a texture (and its bytes, when there are any): the result's texture. */
    fun processFrame(data: ByteArray?, texture: Int, width: Int, height: Int): Int = texture

    /** Renders a YUV420 frame in place; 0 when done, -1 when a plane is missing or too small. */
    fun renderFrame(width: Int, height: Int, y: ByteBuffer?, u: ByteBuffer?, v: ByteBuffer?, yStride: Int, uStride: Int, vStride: Int): Int {
        val chromaRows = (height + 1) / 2
        if (y == null || u == null || v == null || y.capacity() < yStride * height ||
            u.capacity() < uStride * chromaRows || v.capacity() < vStride * chromaRows || yStride < width) return -1
        renderedFrames++
        return 0
    }

    fun setImageOrientation(o: Int) { imageOrientation = o }

    // The stand-in holds no camera state, GL resources, listener or recording: nothing to do.
    fun onCameraChanged(facing: Int, orientation: Int) {}
    fun onResume() {}
    fun onPause() {}
    fun release() {}
    fun stopRecording() {}
    fun setListener(l: Any?) {}

    companion object {
        @Volatile private var initialized = false

        /** True once an engine has been built. */
        @JvmStatic fun isInitialized() = initialized
    }
}

/** The SDK's offscreen GL environment for a worker thread; the stand-in draws nothing, so it holds none. */
class RenderEngine

class RenderEncoder(engine: RenderEngine?, width: Int, height: Int) {
    fun start() {}
}
