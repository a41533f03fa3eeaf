package vision
import java.nio.ByteBuffer
class InputImage(val buffer: ByteBuffer?, private val width: Int, private val height: Int, private val rotationDegrees: Int) {
    fun getWidth() = width
    fun getHeight() = height
    fun getRotationDegrees() = rotationDegrees
}
