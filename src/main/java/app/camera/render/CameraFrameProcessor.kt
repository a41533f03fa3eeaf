package app.camera.render
interface CameraFrameProcessor {
    fun onCameraChanged(cameraFacing: Int, cameraOrientation: Int)
    fun onResume()
    fun onPause()
    fun onViewSizeChanged(width: Int, height: Int)
    fun processFrame(data: ByteArray?, textureId: Int, width: Int, height: Int, transformMatrix: FloatArray?, timestamp: Long): Int
}
