package render
import android.content.Context
import java.nio.ByteBuffer
class CameraFilter {
    class Builder(context: Context) {
        fun setInputMode(mode: Int) = this
        fun setOutputMode(mode: Int) = this
        fun setCertData(certData: ByteArray) = this
        fun build(): CameraFilter = TODO()
    }
    class FaceBeauty {
        fun setBlurIntensity(v: Float) {}
        fun setColorIntensity(v: Float) {}
        fun setRedIntensity(v: Float) {}
        fun setSharpenIntensity(v: Float) {}
        fun setEyeBrightIntensity(v: Float) {}
        fun setToothIntensity(v: Float) {}
        fun setRemovePouchIntensity(v: Float) {}
        fun setRemoveNasolabialFoldsIntensity(v: Float) {}
        fun setEyeEnlargingIntensity(v: Float) {}
        fun setCheekThinningIntensity(v: Float) {}
        fun setCheekSmallIntensity(v: Float) {}
        fun setChinIntensity(v: Float) {}
        fun setFilterName(name: String) {}
    }
    fun getFaceBeauty(): FaceBeauty = TODO()
    fun processFrame(data: ByteArray?, texture: Int, width: Int, height: Int): Int = TODO()
    fun renderFrame(width: Int, height: Int, y: ByteBuffer?, u: ByteBuffer?, v: ByteBuffer?, yStride: Int, uStride: Int, vStride: Int): Int = TODO()
    fun setImageOrientation(o: Int) {}
    fun onCameraChanged(facing: Int, orientation: Int) {}
    fun onResume() {}
    fun onPause() {}
    fun release() {}
    fun setListener(l: Any?) {}
    fun stopRecording() {}
    companion object { @JvmStatic fun isInitialized(): Boolean = TODO() }
}
class RenderEngine
class RenderEncoder(engine: RenderEngine?, width: Int, height: Int) { fun start() {} }
