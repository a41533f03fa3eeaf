/*
 * Sends a synthetic NV21 frame through the mlkit_ui saveInputImage call and checks the JPEG it
 * writes. It also checks for a false reply without a path and an error reply without bytes.
 */
package app.mlkit

import android.graphics.ImageFormat
import example.EngineHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class MlkitUiPluginTest {
    /** 16 x 8 NV21, grey: the left half black (Y 16), the right half white (Y 235); turn 90°. */
    private val image: Map<String, Any> = mapOf(
        "bytes" to ByteArray(16 * 8 * 3 / 2) { i -> (if (i >= 128) 128 else if (i % 16 < 8) 16 else 235).toByte() },
        "width" to 16, "height" to 8, "rotation" to 90, "format" to ImageFormat.NV21,
    )

    @Test
    fun savesTheImageTurnedAsJpeg() {
        val host = EngineHost().attach(MlkitUiPlugin())
        val path = File(host.context.cacheDir, "frame.jpg").path

        assertEquals(true, host.call("mlkit_ui", "saveInputImage", mapOf("imageData" to image, "path" to path)).value)
        val jpeg = ImageIO.read(File(path))
        // A 16 x 8 frame turned 90 degrees is saved 8 wide and 16 high.
        assertEquals(8 to 16, jpeg.width to jpeg.height)
        // Turned clockwise: the left (black) half is now on top.
        assertTrue(jpeg.getRGB(4, 3) and 0xff < 40 && jpeg.getRGB(4, 12) and 0xff > 215)
    }

    @Test
    fun missingPathIsFalseAndMissingBytesAnError() {
        val host = EngineHost().attach(MlkitUiPlugin())
        val path = File(host.context.cacheDir, "none.jpg").path

        // Without a path the call replies false rather than with an error.
        assertEquals(false, host.call("mlkit_ui", "saveInputImage", mapOf("imageData" to image)).value)
        val reply = host.call("mlkit_ui", "saveInputImage", mapOf("imageData" to image - "bytes", "path" to path))
        assertEquals("InputImageConverterError", reply.errorCode)
        // The rejected image writes nothing at the path.
        assertFalse(File(path).exists())
    }
}
