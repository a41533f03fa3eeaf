/*
 * Feeds each locally captured Agora video frame, requested as YUV420, to the shared renderer. The
 * capture callback blocks until the plugin's processor has run the render runnable, then uses the
 * returned status as its answer. Remote frames are answered true without being touched.
 */
package app.camera

import android.util.Log
import io.agora.rtc.rawdata.base.IVideoFrameObserver
import io.agora.rtc.rawdata.base.VideoFrame
import kotlinx.coroutines.runBlocking

/**
 * YUV格式的美颜处理
 */
class FrameObserver(private val plugin: BeautyPlugin, uid: Long): IVideoFrameObserver(uid) {
    /**
     * 声明数据回调YUV的数据格式
     */
    override fun getVideoFormatPreference(): VideoFrame.VideoFrameType {
        return VideoFrame.VideoFrameType.YUV420
    }

    /**
     * 本地视频数据的回调
     * @param sourceType
     * 视频源类型
     * @param videoFrame
     * 回调的视频数据
     * @return
     * 是否修改视频数据
     */
    override fun onCaptureVideoFrame(sourceType: Int, videoFrame: VideoFrame) : Boolean{
        println("Beauty Start At: ${System.currentTimeMillis()}")
        // runBlocking holds the capture callback's thread until postAndAwait yields a status, so
        // rendering has finished before this callback returns.
        val res = runBlocking { plugin.processor.postAndAwait(frameRunnableOf(videoFrame)) }
        println("Beauty Status:$res, End At: ${System.currentTimeMillis()}")
        // Only status 0 reports the frame as modified.
        return res == 0
    }

    /**
     * 远端视频数据的回调
     * @return
     * 是否修改视频数据
     */
    override fun onRenderVideoFrame(uid: Int, videoFrame: VideoFrame) : Boolean{
        return true
    }

    /**
     * Both Exception and Error are caught and only logged, so a render failure never leaves the
     * runnable; when the renderer is null the render is simply skipped.
     */
    private fun frameRunnableOf(videoFrame: VideoFrame) = Runnable {
        try {
            val cameraFilter = BeautyEngine.getInstance().renderer
            cameraFilter?.renderFrame(videoFrame.width , videoFrame.height , videoFrame.yBuffer , videoFrame.uBuffer
                , videoFrame.vBuffer , videoFrame.yStride , videoFrame.uStride , videoFrame.vStride)
        } catch (e: Exception) {
            Log.d("FuRenderCheckCount", "FuRenderCheckCount Error==>" + e.message)
        } catch (e: Error) {
            Log.d("FuRenderCheckCount", "FuRenderCheckCount Error==>" + e.message)
        }
    }
}
