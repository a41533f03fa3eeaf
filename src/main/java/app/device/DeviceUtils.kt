package app.device
import android.content.Context
object DeviceUtils {
    fun supportsFilter(context: Context): Boolean = TODO()
}
