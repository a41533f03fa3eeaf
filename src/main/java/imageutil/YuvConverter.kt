package imageutil
import android.graphics.Bitmap
import java.nio.ByteBuffer
class YuvConverter {
    fun nv21ToBitmap(buffer: ByteBuffer, width: Int, height: Int, rotation: Int): Bitmap = TODO()
    companion object { fun getInstance(): YuvConverter = TODO() }
}
