package io.agora.rtc.rawdata.base
import java.nio.ByteBuffer
abstract class IVideoFrameObserver(val uid: Long) {
    fun registerVideoFrameObserver() {}
    fun unregisterVideoFrameObserver() {}
    abstract fun getVideoFormatPreference(): VideoFrame.VideoFrameType
    abstract fun onCaptureVideoFrame(sourceType: Int, videoFrame: VideoFrame): Boolean
    abstract fun onRenderVideoFrame(uid: Int, videoFrame: VideoFrame): Boolean
}
class VideoFrame(val width: Int, val height: Int, val yBuffer: ByteBuffer?, val uBuffer: ByteBuffer?, val vBuffer: ByteBuffer?, val yStride: Int, val uStride: Int, val vStride: Int) {
    enum class VideoFrameType { YUV420 }
}
