/*
 * Validates an NV21 image map sent over a Flutter method channel and wraps its bytes, uncopied, in
 * an InputImage. Any failed check is answered on the channel's result as an error.
 */
package commons

import android.content.Context
import android.graphics.ImageFormat
import io.flutter.plugin.common.MethodChannel
import vision.InputImage
import java.nio.ByteBuffer

/** Builds InputImages from the image maps the Dart side sends. */
object InputImageFactory {

    /**
     * [imageData] holds the NV21 "bytes" with their "width", "height", "rotation" (degrees) and
     * "format" (ImageFormat.NV21). With no [imageData] this returns null; with missing or unusable
     * data it answers [result] with an error and returns null.
     */
    fun getInputImageFromData(imageData: Map<String, Any>?, context: Context?, result: MethodChannel.Result): InputImage? {
        imageData ?: return null
        val bytes = imageData["bytes"] as? ByteArray
        val (width, height, rotation, format) =
            listOf("width", "height", "rotation", "format").map { (imageData[it] as? Number)?.toInt() ?: -1 }
        if (bytes == null || width <= 0 || height <= 0 || rotation < 0 || rotation % 90 != 0 ||
            format != ImageFormat.NV21 || bytes.size < width * height * 3 / 2
        ) {
            result.error("InputImageConverterError", "Missing or unusable NV21 image data", null)
            return null
        }
        return InputImage(ByteBuffer.wrap(bytes), width, height, rotation)
    }
}
