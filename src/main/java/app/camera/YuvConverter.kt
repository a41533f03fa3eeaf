/*
 * Runs image work on one background looper thread: a process-wide instance decodes an image file
 * to ARGB_8888 bytes, passes them to the beauty renderer, and writes the same bytes out as a JPEG
 * whose path goes back through a Flutter MethodChannel result. Callers queue plain runnables with
 * post, or await one with postAndAwait, which lets in a single task at a time through hasTask and
 * pendingTask. clearTask drops queued work and releases any waiting caller with -1.
 */
package app.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import render.RenderEncoder
import render.RenderEngine

class YuvConverter {

    /**
     * Bound to the looper of the thread started in init, so posted runnables run there one at a
     * time, in posting order.
     */
    private val handler: Handler
    /**
     * Set when postAndAwait accepts a task and cleared when that task finishes or clearTask runs;
     * while it is true, further postAndAwait calls return -1 at once.
     */
    var hasTask = false
    /**
     * Holds the waiting continuation so that only one of TaskRunnable and clearTask resumes it;
     * whichever swaps it out first wins.
     */
    private val pendingTask = AtomicReference<CancellableContinuation<Int>?>()
    private var engine: RenderEngine? = null
    private var encoder: RenderEncoder? = null


    /**
     * 创建一个线程，仅用于转换图像
     */
    init {
        val thread = HandlerThread("beauty")
        thread.start()
        handler = Handler(thread.looper)
//初始化引擎和编码器
        handler.post(Runnable {
            // Posted rather than called directly, so the engine and encoder are created on the
            // handler thread ahead of any runnable posted later.
            initEngine()
        })
    }

    private fun initEngine() {
        engine = RenderEngine()
        encoder = RenderEncoder(engine, 1, 1)
       encoder?.start()
    }


    /**
     * 延迟初始化单例对象
     */
    companion object {
        /**
         * lazy is synchronized by default, so concurrent first reads of instance still create one
         * converter and one thread.
         */
        private val lazyInstance = lazy { YuvConverter() }
        val instance: YuvConverter
            get() = lazyInstance.value
    }


    /**
     * 读取图片的像素数据交给渲染器，并保存为JPEG文件
     */
    private fun convertAndSaveJpeg(result: MethodChannel.Result,context: Context,imagePath:String) {
        // An undecodable file yields an empty list, so imgData[0] throws
        // IndexOutOfBoundsException, which convertImage reports as CONVERSION_FAILED.
        val imgData = imageToArgbBytes(imagePath)
        val width = imgData[0] as Int
        val height = imgData[1] as Int
        val bytes = imgData[2] as ByteArray
        Log.d("bitmapToYuv420 width:$width, height:$height", "1")
        // This runs on the handler thread, where beautyImage posts it. The byte array given to the
        // renderer is the same one wrapped and written below.
        val renderer = BeautyEngine.instanceLazy.renderer
        renderer?.processFrame(bytes, width, height, 4)
        val cacheDir = context.externalCacheDir
        val file = File(cacheDir, "public_${System.currentTimeMillis()}.jpeg")
        Log.d("bitmapToYuv420 file:${file.absolutePath}", "2")
        val buffer=ByteBuffer.wrap(bytes)
       writeRgbaToFile(buffer,width,height,file.absolutePath)
       result.success(file.absolutePath)
    }


    /**
     * 清除任务
     */
     fun clearTask() {
        Log.d("clearTask", "clearTask1")
        // Drops every queued runnable, including TaskRunnables that have not started yet; the
        // caller awaiting a dropped one is resumed with -1.
        handler.removeCallbacksAndMessages(null)
        pendingTask.getAndSet(null)?.resume(-1) {}
        Log.d("hasTask = false", "hasTask = false1")
        hasTask = false
    }

    /**
     * 转换图片，并通过result返回保存的JPEG文件路径
     */
    fun convertImage(imagePath: String, context: Context, result: MethodChannel.Result) {
        try {
            Log.d("convertBitmapToYuv420", "convertBitmapToYuv4201")
            convertAndSaveJpeg(result,context, imagePath)
        } catch (e: Exception) {
            // Any exception from decoding, rendering or writing, including the rethrown
            // IOException, ends up here as an error on the channel.
            result.error("CONVERSION_FAILED", e.message, null)
        }
    }


    /***
     * 返回 [宽, 高, 像素byte数组]，图片无法解码时返回空列表
     * @param filePath 图片地址
     */
    fun imageToArgbBytes(filePath: String, maxWidth: Int = 0, maxHeight: Int = 0): ArrayList<Any> {
        Log.d(
            "imageToArgbBytes filePath:$filePath, maxWidth:$maxWidth, maxHeight:$maxHeight",
            "3"
        )
        val options = BitmapFactory.Options()
        options.inPreferredConfig = Bitmap.Config.ARGB_8888
        Log.d("imageToArgbBytes BitmapFactory.decodeFile(", "4")
        // decodeFile returns null for a missing or unreadable file, and the empty list reports
        // that case to the caller.
        val bitmap = BitmapFactory.decodeFile(filePath, options) ?: return ArrayList()

        Log.d("imageToArgbBytes val argbBitmap = if (bitmap.config == Bitmap.Config.ARGB_8888)", "5")
        // When the decoded bitmap is already ARGB_8888, argbBitmap and bitmap are the same object.
        val argbBitmap = if (bitmap.config == Bitmap.Config.ARGB_8888) {
            bitmap
        } else {
            Log.d("imageToArgbBytes bitmap.copy(Bitmap.Config.ARGB_8888, false)", "6")
            bitmap.copy(Bitmap.Config.ARGB_8888, false)
        }

        val byteBuffer: ByteBuffer = try {
            Log.d(
                "imageToArgbBytes byteBuffer = ByteBuffer.allocate(argbBitmap.allocationByteCount)",
                "7"
            )
            // For ARGB_8888, allocationByteCount is at least width × height × 4, so a 100 × 50
            // image gives at least 20,000 bytes.
            ByteBuffer.allocate(argbBitmap.allocationByteCount).apply {
                argbBitmap.copyPixelsToBuffer(this)
            }
        } finally {
            Log.d("imageToArgbBytes argbBitmap.recycle()", "8")
            // The finally block frees the pixel memory even if the copy throws, and the heap byte
            // array keeps the pixels after recycling.
            argbBitmap.recycle()
            bitmap.recycle()
        }
        Log.d("arrayListOf(bitmap.width, bitmap.height, byteBuffer.array())", "9")
        return arrayListOf(
            bitmap.width,
            bitmap.height,
            byteBuffer.array()
        )
    }

    /**
     * Wraps a caller's runnable so that, once it has run on the handler thread, the single-task
     * flag is cleared and the waiting coroutine gets 0.
     */
    private class TaskRunnable(
        private val runnable: Runnable,
        private val owner: YuvConverter,
        private val continuation: CancellableContinuation<Int>
    ) : Runnable {
        override fun run() {
            runnable.run()
            owner.hasTask = false
            // Not resumed again when clearTask has already resumed its caller with -1.
            if (owner.pendingTask.compareAndSet(continuation, null)) continuation.resume(0) {}
        }
    }

   /**
    * Returns -1 if a task is already in flight or if clearTask discards this one, and 0 after the
    * runnable has run.
    */
   suspend fun postAndAwait(runnable: Runnable): Int {
        return suspendCancellableCoroutine { cont->
            if (hasTask){
                cont.resume(-1) {  }
                return@suspendCancellableCoroutine
            }
            hasTask = true
            // Stored before posting, so clearTask can find the continuation even if it runs before
            // the runnable starts.
            pendingTask.set(cont)
            handler.post(TaskRunnable(runnable, this, cont))
            }
    }

    /**
     * Not tracked by hasTask or pendingTask, but clearTask still removes it if it has not run yet.
     */
    fun post(runnable: Runnable){
           handler.post(runnable)
    }

    /**重置：清除任务*/
    fun reset(){
        Log.d("reset", "reset1")
        clearTask()
    }

    fun writeRgbaToFile(buffer: Buffer, width: Int, height: Int, filePath: String) {
        try {
            Log.d("writeRgbaToFile buffer: $buffer", "10")
            val file=File(filePath)
            file.createNewFile()
            FileOutputStream(file).use { stream ->
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                // Reads width × height × 4 bytes from the buffer's current position, so a 1080 ×
                // 1920 frame needs 8,294,400 bytes.
                bitmap.copyPixelsFromBuffer(buffer)
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream)
                Log.d("stream.flush()", "11")
                stream.flush()
                Log.d("stream.close()", "12")
            }
        } catch (e: IOException) {
            Log.e("wrote rgba to file", e.toString())
            // Rethrown so that convertImage reports CONVERSION_FAILED, not the path of a missing file.
            throw e
        }
    }



}
