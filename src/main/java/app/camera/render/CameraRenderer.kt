package app.camera.render
import android.content.Context
import android.opengl.GLSurfaceView
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
abstract class CameraRenderer(context: Context, glView: GLSurfaceView, processor: CameraFrameProcessor) : GLSurfaceView.Renderer {
    fun prepare(): Unit = TODO()
    fun release(): Unit = TODO()
    fun switchCamera(): Unit = TODO()
    fun previewWidth(): Int = TODO()
    fun previewHeight(): Int = TODO()
    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?): Unit = TODO()
    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int): Unit = TODO()
    override fun onDrawFrame(gl: GL10?): Unit = TODO()
}
class FilterCameraRenderer(context: Context, glView: GLSurfaceView, processor: CameraFrameProcessor) : CameraRenderer(context, glView, processor)
class SimpleCameraRenderer(context: Context, glView: GLSurfaceView, processor: CameraFrameProcessor) : CameraRenderer(context, glView, processor)
