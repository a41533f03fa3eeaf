/*
 * Exercises BeautyPlugin's channels through EngineHost. It covers calls before initialisation,
 * photo capture from the camera view, face beauty parameters, still-image beautifying, raw video
 * frame observers and camera switching while recording. The tests share the BeautyEngine
 * singleton, so each reads its renderer afresh and compares counters against their earlier values.
 */
package app.camera

import android.graphics.Bitmap
import android.hardware.Camera
import android.media.ExifInterface
import android.opengl.GLSurfaceView
import app.beauty.camera.BeautyCameraView
import app.gl.GlUtils
import example.EngineHost
import io.agora.rtc.rawdata.base.IVideoFrameObserver
import io.agora.rtc.rawdata.base.VideoFrame
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowCamera
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

// Name order: the first test runs before any engine is built in this sandbox.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner::class)
class BeautyPluginTest {
    private val plugin = BeautyPlugin()
    /**
     * Lazy, so the engine is attached only when a test first touches host. The first test never
     * does, which leaves the plugin uninitialised.
     */
    private val host by lazy { EngineHost().attach(plugin) }
    /**
     * A getter, read anew from the singleton each time; !! fails the test if no renderer exists
     * yet.
     */
    private val engine get() = BeautyEngine.getInstance().renderer!!

    /**
     * Creates the platform view registered under this type name, with id 0 and no creation
     * arguments.
     */
    private fun view() = host.platformViewRegistry.createView("beauty_camera_for_faceunity", host.context, 0, null) as BeautyCameraView

    /**
     * Compresses a 4 x 2 bitmap at quality 90 into the cache directory, giving a real PNG or JPEG
     * file.
     */
    private fun image(name: String, format: Bitmap.CompressFormat) = File(host.context.cacheDir, name).apply {
        outputStream().use { Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(format, 90, it) }
    }

    /**
     * JPEG data begins with FF D8; a file shorter than two bytes fails the check.
     */
    private fun isJpeg(path: String) = File(path).readBytes().take(2) == listOf(0xFF.toByte(), 0xD8.toByte())

    private fun frame() = VideoFrame(4, 2, ByteBuffer.allocateDirect(8), ByteBuffer.allocateDirect(2), ByteBuffer.allocateDirect(2), 4, 2, 2)

    private fun await(latch: CountDownLatch) = assertTrue(latch.await(5, TimeUnit.SECONDS))

    @Test
    fun aCallBeforeInitializeThrows() {
        // An uninitialised plugin throws out of onMethodCall rather than replying with an error.
        val e = assertThrows(Exception::class.java) { plugin.onMethodCall(MethodCall("switchCamera", null), EngineHost.Reply()) }
        assertTrue(e.message!!.contains("initialize"))
    }

    @Test
    fun takePhotoWritesTheNextFrameAsJpeg() {
        val view = view()
        val path = File(host.context.cacheDir, "photo.jpg").path
        val reply = EngineHost.Reply()
        host.messenger.invokeMethod("beauty_camera", "takePhoto", path, reply)
        // takePhoto holds its reply until a frame is processed. That frame is then written to the
        // given path as JPEG.
        assertFalse(reply.answered)
        view.processFrame(null, 3, 4, 2, GlUtils.identityMatrix, 0)
        assertEquals(path, reply.value)
        assertTrue(isJpeg(path))
    }

    @Test
    fun faceBeautySetsTheEngine() {
        val params = arrayListOf(hashMapOf("type" to 0, "pro" to 0.4), hashMapOf("type" to 12, "filter" to "fennen1"))
        assertEquals(true, host.call("beauty", "faceBeauty", params).value)
        // The type-0 entry's pro of 0.4 arrives as blur intensity 0.4f, and the type-12 entry's
        // filter becomes the filter name.
        assertEquals(0.4f, engine.getFaceBeauty().intensities["blur"])
        assertEquals("fennen1", engine.getFaceBeauty().filterName)
    }

    @Test
    fun beautyImageRepliesAJpegOrConversionFailed() {
        val out = host.call("beauty", "beautyImage", image("in.png", Bitmap.CompressFormat.PNG).path).value as String
        // A PNG input still comes back as a JPEG, written under the external cache directory.
        assertTrue(out.startsWith(host.context.externalCacheDir!!.path) && isJpeg(out))
        val bad = File(host.context.cacheDir, "bad.jpg").apply { writeText("not an image") }
        ShadowBitmapFactory.setAllowInvalidImageData(false) // as a real decoder: no bitmap from bad data
        assertEquals("CONVERSION_FAILED", host.call("beauty", "beautyImage", bad.path).errorCode)
    }

    @Test
    fun registerImageBeautyHandsQuarterTurnsToTheEngineAndBothCallsReply() {
        val jpeg = image("rotated.jpg", Bitmap.CompressFormat.JPEG)
        ExifInterface(jpeg.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "${ExifInterface.ORIENTATION_ROTATE_270}") }.saveAttributes()
        assertTrue(host.call("beauty", "registerImageBeauty", jpeg.path).answered)
        // EXIF ROTATE_270 reaches the engine as 270 / 90 = 3 quarter turns.
        assertEquals(3, engine.imageOrientation)
        assertTrue(host.call("beauty", "unregisterImageBeauty").answered)
    }

    @Test
    fun aFrameQueuedBehindBeautyImageIsReleasedByItsReset() {
        host.call("agora_rtc_rawdata", "registerVideoFrameObserver", 8)
        val gate = CountDownLatch(1)
        // Blocks the processor until gate opens, so beautyImage and the captured frame queue
        // behind this task.
        plugin.processor.post { gate.await() }
        host.messenger.invokeMethod("beauty", "beautyImage", image("queued.png", Bitmap.CompressFormat.PNG).path, EngineHost.Reply())
        var modified: Boolean? = null
        // Daemon, so a callback that never returns cannot keep the JVM alive. The join below waits
        // at most five seconds and leaves modified null if the callback has not finished.
        val capture = thread(isDaemon = true) { modified = IVideoFrameObserver.registered[8L]!!.onCaptureVideoFrame(0, frame()) }
        // The gate opens only once the processor reports queued work.
        while (!plugin.processor.hasTask) Thread.sleep(1)
        gate.countDown()
        capture.join(5_000)
        // The queued frame's callback reports it as unmodified.
        assertEquals(false, modified)
    }

    @Test
    fun registeredObserverRendersCapturedFrames() {
        host.call("agora_rtc_rawdata", "registerVideoFrameObserver", 7)
        val rendered = engine.renderedFrames
        assertTrue(IVideoFrameObserver.registered[7L]!!.onCaptureVideoFrame(0, frame()))
        // The callback returns true and the engine counts exactly one more rendered frame.
        assertEquals(rendered + 1, engine.renderedFrames)
        host.call("agora_rtc_rawdata", "unregisterVideoFrameObserver")
        // Unregistering removes the observer from the static registry under its id.
        assertNull(IVideoFrameObserver.registered[7L])
    }

    @Test
    fun switchCameraIsRefusedWhileRecording() {
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        // With a back camera as id 0 and a front one as id 1, creating the view opens id 1.
        val glView = view().view as GLSurfaceView
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())
        host.call("beauty_camera", "startRecording", File(host.context.cacheDir, "video.mp4").path)
        // The encoder reaches the view through an event queued on the GL thread; this one runs after it.
        val queued = CountDownLatch(1)
        glView.queueEvent { queued.countDown() }
        await(queued)
        host.call("beauty_camera", "switchCamera")
        // The switch is refused while recording: the front camera stays the last one opened.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())
        assertTrue(host.call("beauty_camera", "stopRecording").answered)
        host.call("beauty_camera", "switchCamera")
        // After stopRecording replies, the switch goes through and opens the back camera, id 0.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId())
    }
}
