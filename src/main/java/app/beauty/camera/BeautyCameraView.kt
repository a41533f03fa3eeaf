/*
 * Shows a camera preview as a Flutter platform view backed by a GLSurfaceView, using a
 * filter-capable renderer only when the device supports it. The renderer calls back into
 * processFrame for each frame, which optionally runs the BeautyEngine renderer, then passes the
 * resulting texture to the video encoder and to photo capture. takePhoto only sets flags that the
 * next processed frame consumes. Recording builds a muxer with video and audio encoders, but
 * frames reach the encoder only after the listener installs it on the GL thread; stopRecording
 * clears it under encoderLock.
 */
package app.beauty.camera

import android.content.Context
import android.graphics.Bitmap
import android.opengl.EGL14
import android.opengl.GLSurfaceView
import android.util.Log
import android.view.View

import app.camera.BeautyEngine

import app.device.DeviceUtils

import app.camera.render.CameraFrameProcessor
import app.camera.render.CameraRenderer
import app.camera.render.FilterCameraRenderer
import app.camera.render.SimpleCameraRenderer
import app.camera.render.TextureDrawer

import io.flutter.plugin.platform.PlatformView

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import app.media.AudioRecorder
import app.media.EncoderBase
import app.media.MediaMuxerWrapper
import app.media.VideoEncoder

import app.gl.GlUtils

open class BeautyCameraView(context: Context, id: Int, creationParams: Map<String, Any>?, onCameraView: (BeautyCameraView) -> Unit): PlatformView,
    CameraFrameProcessor {

    private val glView: GLSurfaceView
    private val renderer: CameraRenderer

    private var photoInProgress = false
    private var pendingPhoto = false
    private var photoPath: String? = null
    private var photoCallback: ((String?)->Unit)? = null

    private var videoPath: String? = null
    private var videoCallback: ((String?)->Unit)? = null
    private var muxer: MediaMuxerWrapper? = null
    private var encoder: VideoEncoder? = null

    private var firstTimestamp: Long = 0
    /**
     * Incoming frame timestamps are integer-divided by this before reaching the encoder path, so
     * 5,000,000 becomes 5.
     */
    private var timestampDivisor = 1000000

    /**
     * Guards the encoder field, which is shared by the frame-drawing path, the recording listener
     * and stopRecording.
     */
    private val encoderLock = Any()

    init {
        glView = GLSurfaceView(context)
        glView.setEGLContextClientVersion(GlUtils.glEsVersion(context))
        renderer = if (DeviceUtils.supportsFilter(context))
            FilterCameraRenderer(context, glView, this)
        else
            SimpleCameraRenderer(context, glView, this)
        glView.setRenderer(renderer)
        // Frames are drawn only when a redraw is requested, not continuously.
        glView.renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
        // The owner receives the view before the renderer is prepared, so commands can reach it
        // from the start.
        onCameraView(this)
        renderer.prepare()
    }

    override fun getView(): View {
        return glView
    }

    override fun dispose() {
        renderer.release()
    }

    override fun onCameraChanged(cameraFacing: Int, cameraOrientation: Int) {
        val eng = BeautyEngine.instanceLazy.renderer ?: return
        eng.onCameraChanged(cameraFacing, cameraOrientation)
    }

    override fun onResume() {
        val eng = BeautyEngine.instanceLazy.renderer ?: return
        eng.onResume()
    }

    override fun onPause() {
        val eng = BeautyEngine.instanceLazy.renderer ?: return
        eng.onPause()
    }

    override fun onViewSizeChanged(width: Int, height: Int) {}

    override fun processFrame(data: ByteArray?, textureId: Int, width: Int, height: Int, transformMatrix: FloatArray?, timestamp: Long): Int {
        val eng = BeautyEngine.instanceLazy.renderer
        // When there is no engine renderer, the raw camera texture is used unchanged.
        val processedTex = eng?.processFrame(data, textureId, width, height) ?: textureId
        val projection = GlUtils.identityMatrix

        drawVideoFrame(processedTex, projection, transformMatrix, timestamp / timestampDivisor)
        // The frame height goes into drawPhoto's width parameter and the frame width into its
        // height parameter.
        drawPhoto(processedTex, projection, transformMatrix, height, width)
        return processedTex
    }

    /**
     * 开始录制视频
     * @param videoPath 视频路径
     */
    fun startRecording(videoPath: String) {
        Log.d("BeautyCamera", "startRecording: ")
        try {
            // Reset so the first frame drawn after this start records its own timestamp.
            firstTimestamp = 0
            this.videoPath = videoPath
            muxer = MediaMuxerWrapper(videoPath)
            // The encoder is not stored here; the encoder field is set only when onRecordStart
            // later receives a VideoEncoder.
            VideoEncoder(muxer, recordingListener, renderer.previewWidth(), renderer.previewHeight())
            AudioRecorder(muxer, recordingListener)
            muxer?.prepare()
            muxer?.startRecording()
        } catch (e: IOException) {
            Log.e("BeautyCamera", "startCapture:", e)
        }
    }

    /**
     * 结束录制视频
     */
    fun stopRecording(onVideoRecorded: (String?)->Unit) {
        // Stored first so onRecordStop can report the result to this caller.
        this.videoCallback = onVideoRecorded
        Log.d("BeautyCamera", "stopRecording: ")
        if (muxer != null) {
            // Clearing under the lock keeps the GL thread from drawing into the encoder while the
            // muxer stops.
            synchronized(encoderLock) { encoder = null }
            muxer?.stopRecording()
            muxer = null
        }
    }

    fun switchCamera() {
        // A non-null encoder means recording is active, so the camera is not switched.
        if (encoder != null) {
            Log.d("BeautyCamera", "switch camera error caused by wrong camera state")
            return
        }
        renderer.switchCamera()
    }

    /**
     * 拍照
     */
    fun takePhoto(path: String, onPhotoTaken: (String?)->Unit) {
        // A request made while a photo is still in progress is dropped, and its callback is never
        // invoked.
        if (photoInProgress)
            return

        photoPath = path
        photoCallback = onPhotoTaken
        pendingPhoto = true
        photoInProgress = true
    }

    /**
     * 拍照绘制
     */
    private fun drawPhoto(textureId: Int, matProjection: FloatArray, matTransform: FloatArray?, width: Int, height: Int) {
        if (!pendingPhoto)
            return
        // Cleared at once so each request captures exactly one frame.
        pendingPhoto = false
        TextureDrawer.readBitmap(textureId, matTransform, matProjection, width, height, photoFrameListener, false)
    }

    private var photoFrameListener = TextureDrawer.DrawCallback { bitmap -> onPhotoBitmap(bitmap) }

    /**
     * 拍照后获取的bitmap
     */
    private fun onPhotoBitmap(bitmap: Bitmap) {
        // photoPath was set by takePhoto before the pending flag, so it is present here.
        if (savePhoto(bitmap, 100, photoPath!!)) {
            Log.d("BeautyCamera", "onReadBitmapListener: $photoPath")
            photoCallback?.invoke(photoPath)
        } else
            photoCallback?.invoke(null)
        // Cleared only after the callback runs, which allows the next takePhoto.
        photoInProgress = false
    }

    /**
     * 保存图片
     */
    private fun savePhoto(bitmap: Bitmap, quality: Int, path: String): Boolean {
        try {
            FileOutputStream(path).use { fos ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos)
                fos.flush()
            }
        } catch (e: Exception) {
            Log.d("BeautyCamera", "takePhotoError: $e")
            return false
        } finally {
            // The bitmap is recycled whether or not saving succeeded.
            bitmap.recycle()
        }
        return true
    }

    /**
     * 视频录制时绘制帧
     */
    private fun drawVideoFrame(textureId: Int, matProjection: FloatArray, matTransform: FloatArray?, timestamp: Long) {
        synchronized(encoderLock) {
            if (encoder == null) return
            encoder!!.drawFrame(textureId, matTransform, matProjection)
            // Only the first drawn frame's timestamp is kept.
            if (firstTimestamp == 0L)
                firstTimestamp = timestamp
        }
    }

    private val recordingListener = object: EncoderBase.EncoderListener {
        override fun onRecordStart(encoder: EncoderBase) {
            if (encoder is VideoEncoder) {
                // Runs on the GL thread, so eglGetCurrentContext returns the renderer's context
                // for the encoder to use.
                glView.queueEvent {
                    encoder.setEglContext(EGL14.eglGetCurrentContext())
                    synchronized(encoderLock) { this@BeautyCameraView.encoder = encoder }
                }
            }

            //录制的开始时间
            recordStartTime = System.currentTimeMillis()
        }

        //录制的开始时间
        private var recordStartTime: Long = 0

        //录制时间超过1s才有效
        override fun onRecordStop(encoder: EncoderBase?) {
            // A recording of 1000 ms or less counts as too short; for example, 800 ms yields a
            // null callback.
            if (System.currentTimeMillis() - recordStartTime <= 1000L) {
                Log.d("BeautyCamera", "recorded video is too short!")
                // deleteOnExit schedules removal at process exit rather than deleting the file
                // now.
                File(videoPath!!).deleteOnExit()
                videoCallback?.invoke(null)
            } else {
                recordStartTime = 0
                Log.d("BeautyCamera", "视频录制完成=>$videoPath")
                videoCallback?.invoke(videoPath)
            }
        }
    }
}
