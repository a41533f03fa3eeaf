package u5
import android.content.Context
object BadgeHelper {
    fun isSupported(context: Context?): Boolean = TODO()
    fun setBadgeNumber(context: Context?, number: Int): Unit = TODO()
}
