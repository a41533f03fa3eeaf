/*
 * Runs an Android Camera preview through GL. The camera opens at a size near 1280×720 and feeds a
 * SurfaceTexture backed by an external texture. On each draw the frame is latched, handed with its
 * transform to the CameraFrameProcessor, and the texture it returns is drawn centre-cropped.
 * Camera and surface may come up in either order, because whichever arrives second starts the
 * preview under the same lock.
 */
package app.camera.render

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.util.Log
import app.gl.GlUtils
import java.io.IOException
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.abs

/**
 * Shows the camera preview in [glView]: the camera fills an external texture through a
 * SurfaceTexture, each frame's texture passes the [processor] and what it returns is drawn.
 */
abstract class CameraRenderer(context: Context, private val glView: GLSurfaceView, private val processor: CameraFrameProcessor) :
    GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

    private var camera: Camera? = null
    private var facing = Camera.CameraInfo.CAMERA_FACING_FRONT
    private var orientation = 0
    private var frameWidth = 1280
    private var frameHeight = 720
    private var surfaceTexture: SurfaceTexture? = null
    private var texture = 0
    private var drawer: TextureDrawer? = null
    private val transform = FloatArray(16)
    private val projection = FloatArray(16)
    private var viewWidth = 0
    private var viewHeight = 0

    /** Opens the camera; its preview starts once the GL surface exists. */
    fun prepare() = openCamera()

    /**
     * The camera closes on the caller's thread. The GL objects are freed by a queued event because
     * they belong to the GL thread's context.
     */
    fun release() {
        closeCamera()
        glView.queueEvent {
            processor.onPause()
            drawer?.release()
            drawer = null
            surfaceTexture?.release()
            surfaceTexture = null
            GLES20.glDeleteTextures(1, intArrayOf(texture), 0)
        }
    }

    /** Front ↔ back. */
    fun switchCamera() {
        closeCamera()
        // Front is 1 and back is 0 in Camera.CameraInfo, so this swaps them.
        facing = 1 - facing
        openCamera()
    }

    /** The preview's size upright, as it shows. */
    fun previewWidth() = if (orientation % 180 == 0) frameWidth else frameHeight
    fun previewHeight() = if (orientation % 180 == 0) frameHeight else frameWidth

    /** Called with each opened camera before its preview starts. */
    protected open fun onCameraOpened(camera: Camera) {}

    /** The current frame's bytes for the processor, where this renderer gets them. */
    protected open fun frameData(): ByteArray? = null

    @Synchronized private fun openCamera() {
        val count = Camera.getNumberOfCameras()
        if (count == 0) return
        val info = Camera.CameraInfo()
        // When no camera has the wanted facing, camera 0 is used. The info is read again because
        // the search leaves it holding the last camera it checked.
        val id = (0 until count).firstOrNull { Camera.getCameraInfo(it, info); info.facing == facing } ?: 0
        Camera.getCameraInfo(id, info)
        try {
            val cam = Camera.open(id)
            val params = cam.parameters
            // Picks the size whose pixel count is nearest 921 600. For example, 1280×960 misses by
            // 307 200 while 1920×1080 misses by 1 152 000, so 1280×960 wins.
            val size = params.supportedPreviewSizes.minBy { abs(it.width * it.height - 1280 * 720) }
            params.setPreviewSize(size.width, size.height)
            cam.parameters = params
            facing = info.facing
            orientation = info.orientation
            frameWidth = size.width
            frameHeight = size.height
            // Front previews are mirrored, so their rotation counts the other way.
            cam.setDisplayOrientation(if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) (360 - orientation) % 360 else orientation)
            camera = cam
            onCameraOpened(cam)
            processor.onCameraChanged(facing, orientation)
            surfaceTexture?.let { startPreview(cam, it) }
        } catch (e: RuntimeException) {
            // On failure camera stays null, and no preview starts until another open succeeds.
            Log.e(TAG, "camera $id can't be opened", e)
        }
    }

    @Synchronized private fun closeCamera() {
        camera?.run {
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
    }

    private fun startPreview(cam: Camera, st: SurfaceTexture) {
        st.setDefaultBufferSize(frameWidth, frameHeight)
        try {
            cam.setPreviewTexture(st)
            cam.startPreview()
        } catch (e: IOException) {
            Log.e(TAG, "preview can't start", e)
        }
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        texture = GlUtils.createOesTexture()
        drawer = TextureDrawer()
        processor.onResume()
        val st = SurfaceTexture(texture)
        st.setOnFrameAvailableListener(this)
        // This uses the same lock as openCamera, so a camera opened at the same time is either
        // seen here or sees this surface.
        synchronized(this) {
            surfaceTexture?.release()
            surfaceTexture = st
            camera?.let { startPreview(it, st) }
        }
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        viewWidth = width
        viewHeight = height
        // Centre crop: the preview fills the view at its own aspect.
        val scale = previewWidth().toFloat() / previewHeight() * height / width
        Matrix.setIdentityM(projection, 0)
        if (scale > 1) Matrix.scaleM(projection, 0, scale, 1f, 1f) else Matrix.scaleM(projection, 0, 1f, 1 / scale, 1f)
        processor.onViewSizeChanged(width, height)
    }

    override fun onDrawFrame(gl: GL10?) {
        val st = surfaceTexture ?: return
        // Latches the newest camera frame into the texture; this must run on the GL thread.
        st.updateTexImage()
        st.getTransformMatrix(transform)
        // The drawer binds the returned id as an external OES texture, so the processor must
        // return a texture of that kind.
        val frame = processor.processFrame(frameData(), texture, frameWidth, frameHeight, transform, st.timestamp)
        GLES20.glViewport(0, 0, viewWidth, viewHeight)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        drawer?.draw(frame, transform, projection)
    }

    override fun onFrameAvailable(surfaceTexture: SurfaceTexture?) = glView.requestRender()

    private companion object {
        const val TAG = "CameraRenderer"
    }
}

/** Hands the processor each frame's bytes (NV21, from a preview callback) along with its texture. */
class FilterCameraRenderer(context: Context, glView: GLSurfaceView, processor: CameraFrameProcessor) : CameraRenderer(context, glView, processor) {
    /**
     * Written by the camera's preview callback thread and read on the GL thread, hence volatile.
     */
    @Volatile private var frame: ByteArray? = null

    override fun onCameraOpened(camera: Camera) {
        // Cleared so a previous camera's bytes are not handed on after a switch. Until the first
        // callback arrives, the processor gets null.
        frame = null
        camera.setPreviewCallback { data, _ -> frame = data }
    }

    override fun frameData() = frame
}

/** Hands the processor the frame's texture only. */
class SimpleCameraRenderer(context: Context, glView: GLSurfaceView, processor: CameraFrameProcessor) : CameraRenderer(context, glView, processor)
