/*
 * Serves a "mlkit_ui" method channel whose one call, saveInputImage, writes an image sent from
 * Dart to a JPEG file and answers with a boolean. onMethodCall builds an InputImage from the
 * argument map through InputImageFactory, then launches a coroutine on the main-thread scope. That
 * coroutine runs the conversion and file write on the IO dispatcher and replies from the main
 * thread. saveInputImage turns the NV21 buffer into a rotated bitmap and compresses it.
 */
package app.mlkit

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vision.InputImage
import imageutil.YuvConverter
import commons.InputImageFactory
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

/** MlkitUiPlugin */
class MlkitUiPlugin: FlutterPlugin, MethodCallHandler
{
  private lateinit var channel : MethodChannel
  // Nullable so it can be cleared on detach; set when the engine attaches.
  private var context: Context? = null

  private val job = Job()
  // Every save coroutine shares this scope and its job, and the Main dispatcher sends replies on
  // the platform thread.
  private val scope = CoroutineScope(Dispatchers.Main + job)

  private fun saveInputImage(inputImage: InputImage?, path: String?): Boolean
  {
    // Returns false without writing when the image or its buffer is null.
    val buffer = inputImage?.buffer ?: return false
    path ?: return false
    // Width, height and rotation degrees come from the InputImage, so the saved bitmap is already
    // turned to its rotation.
    val bitmap = YuvConverter.getInstance().nv21ToBitmap(buffer, inputImage.getWidth(), inputImage.getHeight(), inputImage.getRotationDegrees())
    val file = File(path)
    var rc = false
    var out: OutputStream? = null
    try
    {
      out = FileOutputStream(file)
      // Quality 90 on the 0–100 JPEG scale; compress returns false if encoding fails.
      rc = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
    }
    catch(e: Exception)
    {
      // Any open or write error gives false instead of an error reply.
      Log.w("saveInputImage failed", e)
      rc = false
    }
    finally
    {
      // Closes the stream on every path; a close error is only printed and leaves rc unchanged.
      if (out != null) try {out.close()} catch(e: Exception) {e.printStackTrace()}
    }
    return rc
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding)
  {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "mlkit_ui")
    channel.setMethodCallHandler(this)
    context = flutterPluginBinding.applicationContext
  }

  override fun onMethodCall(call: MethodCall, result: Result)
  {
    if (call.method == "saveInputImage")
    {
      val imageData = call.argument<Map<String, Any>>("imageData")
      val path = call.argument<String>("path")
      val inputImage = InputImageFactory.getInputImageFromData(imageData, context, result)
      scope.launch {
        // 在后台线程中调用 saveInputImage 方法
        val saveResult = withContext(Dispatchers.IO) {
          // Runs off the main thread, so decoding and disk I/O do not block the UI.
          saveInputImage(inputImage, path)
        }
        // 将结果子返回主线程
        result.success(saveResult)
      }
    }
    else
    {
      result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding)
  {
    channel.setMethodCallHandler(null)
    // Drops the context reference once the engine detaches.
    context = null
  }
}
