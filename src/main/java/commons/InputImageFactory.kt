package commons
import android.content.Context
import io.flutter.plugin.common.MethodChannel
import vision.InputImage
object InputImageFactory {
    fun getInputImageFromData(imageData: Map<String, Any>?, context: Context?, result: MethodChannel.Result): InputImage? = TODO()
}
