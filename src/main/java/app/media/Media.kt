package app.media
import android.opengl.EGLContext
abstract class EncoderBase {
    interface EncoderListener {
        fun onRecordStart(encoder: EncoderBase)
        fun onRecordStop(encoder: EncoderBase?)
    }
}
class VideoEncoder(muxer: MediaMuxerWrapper?, listener: EncoderListener, width: Int, height: Int) : EncoderBase() {
    fun setEglContext(context: EGLContext): Unit = TODO()
    fun drawFrame(texture: Int, transform: FloatArray?, projection: FloatArray): Unit = TODO()
}
class AudioRecorder(muxer: MediaMuxerWrapper?, listener: EncoderListener) : EncoderBase()
class MediaMuxerWrapper(path: String) {
    fun prepare(): Unit = TODO()
    fun startRecording(): Unit = TODO()
    fun stopRecording(): Unit = TODO()
}
