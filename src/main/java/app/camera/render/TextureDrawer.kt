package app.camera.render
import android.graphics.Bitmap
class TextureDrawer {
    fun interface DrawCallback { fun onBitmap(bitmap: Bitmap) }
    companion object {
        fun readBitmap(texture: Int, transform: FloatArray?, projection: FloatArray, width: Int, height: Int, callback: DrawCallback, flag: Boolean): Unit = TODO()
    }
}
