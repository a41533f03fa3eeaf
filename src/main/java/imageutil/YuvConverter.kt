/*
 * Converts an NV21 frame to an ARGB_8888 bitmap pixel by pixel with integer arithmetic, writing
 * each pixel straight to its rotated position. getInstance always hands out one shared instance.
 */
package imageutil

import android.graphics.Bitmap
import java.nio.ByteBuffer

/** Turns NV21 frames into ARGB bitmaps. */
class YuvConverter private constructor() {

    /**
     * The NV21 frame in [buffer] (from index 0), [width] x [height], as a bitmap turned clockwise
     * by [rotation] degrees (a multiple of 90); BT.601 video-range colours.
     */
    fun nv21ToBitmap(buffer: ByteBuffer, width: Int, height: Int, rotation: Int): Bitmap {
        // -90 gives floorMod(-1, 4) = 3 and 450 gives 1. The division truncates a rotation that is
        // not a multiple of 90.
        val turns = Math.floorMod(rotation / 90, 4)
        val argb = IntArray(width * height)
        for (y in 0 until height) for (x in 0 until width) {
            // The coefficients are scaled by 1024 and undone by shr 10. For Y 235, 1192 * 219 =
            // 261048, and 261048 shr 10 = 254 with neutral chroma.
            val luma = 1192 * maxOf((buffer.get(y * width + x).toInt() and 0xff) - 16, 0)
            // Each 2x2 block shares one V,U pair, V first. For width 16 and height 8, pixel (5, 3)
            // reads V at 128 + 16 + 4 = 148 and U at 149.
            val vu = width * height + (y shr 1) * width + (x and 1.inv())
            val v = (buffer.get(vu).toInt() and 0xff) - 128
            val u = (buffer.get(vu + 1).toInt() and 0xff) - 128
            val r = ((luma + 1634 * v) shr 10).coerceIn(0, 255)
            val g = ((luma - 833 * v - 400 * u) shr 10).coerceIn(0, 255)
            val b = ((luma + 2066 * u) shr 10).coerceIn(0, 255)
            val at = when (turns) {
                // A clockwise quarter turn makes the output height pixels wide, so source (0, 0)
                // of a 16 x 8 frame lands at 0 * 8 + 7 = 7, the top-right.
                1 -> x * height + height - 1 - y
                2 -> (height - 1 - y) * width + width - 1 - x
                3 -> (width - 1 - x) * height + y
                else -> y * width + x
            }
            argb[at] = (0xff shl 24) or (r shl 16) or (g shl 8) or b
        }
        val (w, h) = if (turns % 2 == 1) height to width else width to height
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888)
    }

    companion object {
        private val converter = YuvConverter()

        fun getInstance(): YuvConverter = converter
    }
}
