/*
 * Contract between a CameraRenderer and whatever processes its frames: camera and lifecycle
 * notices, plus a per-frame hook called on the GL thread whose returned texture id the renderer
 * draws.
 */
package app.camera.render

/** What a [CameraRenderer] tells about its camera, and the stage each preview frame passes. */
interface CameraFrameProcessor {
    fun onCameraChanged(cameraFacing: Int, cameraOrientation: Int)
    fun onResume()
    fun onPause()
    fun onViewSizeChanged(width: Int, height: Int)

    /** Processes a frame (its bytes where the renderer has them, its texture) and returns the texture to draw. */
    fun processFrame(data: ByteArray?, textureId: Int, width: Int, height: Int, transformMatrix: FloatArray?, timestamp: Long): Int
}
