// Stand-in for the RTC raw-data plugin's video frame observer (not served by any registry):
// registering keeps the observer in [IVideoFrameObserver.registered], where the RTC side (here the
// host part) hands it captured and remote frames.
package io.agora.rtc.rawdata.base

import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

abstract class IVideoFrameObserver(val uid: Long) {
    fun registerVideoFrameObserver() { registered[uid] = this }
    fun unregisterVideoFrameObserver() { registered.remove(uid, this) }
    abstract fun getVideoFormatPreference(): VideoFrame.VideoFrameType
    abstract fun onCaptureVideoFrame(sourceType: Int, videoFrame: VideoFrame): Boolean
    abstract fun onRenderVideoFrame(uid: Int, videoFrame: VideoFrame): Boolean

    companion object {
        /** The registered observers by uid. */
        val registered = ConcurrentHashMap<Long, IVideoFrameObserver>()
    }
}

class VideoFrame(val width: Int, val height: Int, val yBuffer: ByteBuffer?, val uBuffer: ByteBuffer?, val vBuffer: ByteBuffer?, val yStride: Int, val uStride: Int, val vStride: Int) {
    enum class VideoFrameType { YUV420 }
}
