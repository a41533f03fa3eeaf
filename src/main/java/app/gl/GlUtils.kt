package app.gl
import android.content.Context
object GlUtils {
    fun glEsVersion(context: Context): Int = TODO()
    val identityMatrix: FloatArray get() = TODO()
}
