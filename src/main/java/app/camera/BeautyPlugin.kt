/*
 * Connects Flutter to the shared beauty engine: on attach it builds the engine's renderer, opens
 * three method channels that all share one handler, and registers a camera platform view factory.
 * Each call is dispatched by method name. Camera actions go to the view factory, and face-beauty
 * calls set values on the shared renderer. Image and frame work is handed to the shared
 * YuvConverter through processor.post. Registering a video frame observer attaches a FrameObserver
 * that sends captured frames through the same processor, and unregistering detaches it and posts a
 * release of the renderer. onAttachedToEngine must run before any call, since it sets the lateinit
 * channels, context and factory.
 */
package app.camera

import android.content.Context
import android.media.ExifInterface
import androidx.annotation.NonNull
import app.beauty.camera.BeautyCameraViewFactory
import io.agora.rtc.rawdata.base.IVideoFrameObserver
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import render.CameraFilter
import java.io.IOException

/**
 * flutter 与美颜引擎建立消息通道
 */
class BeautyPlugin : FlutterPlugin, MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var rawChannel: MethodChannel
    private lateinit var camChannel: MethodChannel
    private lateinit var appContext: Context
    private lateinit var beautyCameraFactory: BeautyCameraViewFactory
    /**
     * FrameObserver reads this field too, so image tasks and captured frames are all handed to the
     * same converter object.
     */
    internal val processor = YuvConverter.instance
    /**
     * Set on each registerVideoFrameObserver call and set back to null on
     * unregisterVideoFrameObserver.
     */
    private var frameObserver: IVideoFrameObserver? = null

    companion object {
        //加载动态库
        init {
            // Runs once, when BeautyPlugin is first loaded, so the native library is in place
            // before any plugin method runs.
            System.loadLibrary("cpp")
        }
    }

    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPluginBinding) {
        // 获取上下文
        appContext = flutterPluginBinding.applicationContext
        // 初始化美颜引擎
        BeautyEngine.getInstance().initialize(flutterPluginBinding.applicationContext)
        // 建立【美颜】通道
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "beauty")
        // All three channels send calls to this same handler, and onMethodCall never checks which
        // channel a call arrived on, so a method name works on any of them.
        channel.setMethodCallHandler(this)
        // 建立【Agora 自定义渲染】通道
        rawChannel =
            MethodChannel(flutterPluginBinding.binaryMessenger, "agora_rtc_rawdata")
        rawChannel.setMethodCallHandler(this)
        // 建立【相机】通道
        camChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "beauty_camera")
        camChannel.setMethodCallHandler(this)
        beautyCameraFactory = BeautyCameraViewFactory()
        flutterPluginBinding.platformViewRegistry.registerViewFactory(
            "beauty_camera_for_faceunity",
            beautyCameraFactory
        )
    }

    override fun onDetachedFromEngine(@NonNull binding: FlutterPluginBinding) {
        // Only the handlers are cleared here; the renderer and any registered frame observer are
        // left as they are.
        channel.setMethodCallHandler(null)
        rawChannel.setMethodCallHandler(null)
        camChannel.setMethodCallHandler(null)
    }

    /**
     * 方法调用控制器，用于控制API的调用
     */
    override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
        // Every call, including unknown method names, throws here until CameraFilter reports that
        // it is initialized.
        if (!CameraFilter.isInitialized()) throw Exception("You must initialize first, read README.md for details")
        when (call.method) {
            "takePhoto" -> { // 从相机拍摄一张照片
                val path = call.arguments as String
                // The Dart call is answered from the factory's callback with whatever value it
                // hands back, so the answer can come later.
                beautyCameraFactory.takePhoto(path) { result.success(it) }
            }
            "startRecording" -> { // 开始录制视频
                val path = call.arguments as String
                beautyCameraFactory.startRecording(path)
                // Answers null at once without waiting for recording to actually start.
                result.success(null)
            }
            "stopRecording" -> { // 停止录制视频
                beautyCameraFactory.stopRecording { result.success(it) }
            }
            "switchCamera" -> { // 前 / 后置切换
                beautyCameraFactory.switchCamera()
                result.success(null)
            }
            "faceBeauty" -> { // 美颜参数
                // Each map holds an Int type that picks one setting, an optional Double pro (0.0
                // when missing or not a Double) and an optional filter name (ziran1 by default);
                // for example {type: 0, pro: 0.6} sets blur intensity to 0.6f.
                val params = call.arguments as ArrayList<Map<String, Any>>
                for (param in params) {
                    val value = param["pro"] as? Double ?: 0.0
                    val filterName = param["filter"] as? String ?: "ziran1"
                    // Types 0 to 12 each map to one setter, and other types are ignored. Type 12
                    // uses only the filter name, and nothing is set while the renderer is null.
                    when (param["type"] as Int) {
                        0 -> BeautyEngine.getInstance().renderer?.getFaceBeauty()?.setBlurIntensity( value.toFloat())
                        1 -> BeautyEngine.getInstance().renderer?.getFaceBeauty()?.setColorIntensity( value.toFloat())
                        2 -> BeautyEngine.getInstance().renderer?.getFaceBeauty()?.setRedIntensity( value.toFloat())
                        3 -> BeautyEngine.getInstance().renderer?.getFaceBeauty()?.setSharpenIntensity( value.toFloat())
                        4 -> BeautyEngine.getInstance().renderer?.getFaceBeauty()?.setEyeBrightIntensity(value.toFloat())
                        5 -> BeautyEngine.getInstance().renderer?.getFaceBeauty()?.setToothIntensity(value.toFloat())
                        6 -> BeautyEngine.getInstance().renderer?.getFaceBeauty()?.setRemovePouchIntensity(value.toFloat())
                        7 -> BeautyEngine.getInstance().renderer?.getFaceBeauty()?.setRemoveNasolabialFoldsIntensity(value.toFloat())
                        8 -> BeautyEngine.getInstance().renderer?.getFaceBeauty()?.setEyeEnlargingIntensity(value.toFloat())
                        9 -> BeautyEngine.getInstance().renderer?.getFaceBeauty()?.setCheekThinningIntensity(value.toFloat())
                        10 -> BeautyEngine.getInstance().renderer?.getFaceBeauty()?.setCheekSmallIntensity(value.toFloat())
                        11 -> BeautyEngine.getInstance().renderer?.getFaceBeauty()?.setChinIntensity(value.toFloat())
                        12 -> BeautyEngine.getInstance().renderer?.getFaceBeauty()?.setFilterName(filterName)
                    }
                }
                // Answers true after the loop, even when the renderer was null and no setting was
                // applied.
                result.success(true)
            }
            "beautyImage" -> processor.post { beautyImageTask(call,this,result) }
            "registerImageBeauty" -> processor.post { applyImageOrientation(call,result) }
            "unregisterImageBeauty" -> processor.post { unregisterImageBeautyTask(); result.success(null) }
            "registerVideoFrameObserver" -> {
                // A stop of the renderer's recording is posted to the processor before the new
                // observer is built.
                processor.post(::stopRecordingTask)
                // The uid may arrive as any Number type and is widened to Long.
                val uid = (call.arguments as Number).toLong()
                frameObserver = FrameObserver(this,uid)
                // A registration failure is only printed, and the call still answers null.
                try{frameObserver?.registerVideoFrameObserver()}catch (e: Exception){e.printStackTrace()}
                result.success(null)
            }
            "unregisterVideoFrameObserver" -> {
                // When no observer is registered this step is skipped, but the renderer cleanup
                // below is still posted.
                frameObserver?.let {
                    try{it.unregisterVideoFrameObserver()}catch (e: Exception){e.printStackTrace()}
                    frameObserver = null
                }
                processor.post(::clearBeautyState) // 清理资源
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * The renderer is released and its listener cleared, but the object stays in BeautyEngine and
     * is not set back to null.
     */
    private fun clearBeautyState() {
        BeautyEngine.getInstance().renderer?.release()
        BeautyEngine.getInstance().renderer?.setListener(null)
    }

    private fun stopRecordingTask(){
        BeautyEngine.getInstance().renderer?.stopRecording()
    }

    /**
     * Unlike clearBeautyState, this leaves the renderer's listener set.
     */
    private fun unregisterImageBeautyTask(){
        BeautyEngine.getInstance().renderer?.release()
    }

    /**
     * Reads the EXIF orientation of the image at the given path and maps it to a renderer code: 90
     * degrees gives 1, 180 gives 2, 270 gives 3, and anything else gives 0. For example, a file
     * tagged ORIENTATION_ROTATE_180 sets orientation 2.
     */
    private fun applyImageOrientation(call :MethodCall , result : MethodChannel.Result){
        val path = call.arguments as String
        val orientation: Int
        try {
            val exif = ExifInterface(path)
            orientation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED
            )
            BeautyEngine.getInstance().renderer?.setImageOrientation(
                when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 1
                    ExifInterface.ORIENTATION_ROTATE_180 -> 2
                    ExifInterface.ORIENTATION_ROTATE_270 -> 3
                    else -> 0
                }
            )
        } catch (e: IOException) {
            // A file that cannot be read falls back to code 0, and the call is still answered with
            // null below.
            BeautyEngine.getInstance().renderer?.setImageOrientation(0)
        }
        result.success(null)
    }

    private fun beautyImageTask(call: MethodCall , plugin: BeautyPlugin , result: MethodChannel.Result){
        val path = call.arguments as String
        // convertImage receives the result, so it answers the Dart call itself; reset then runs
        // right after it returns, inside the same posted task.
        plugin.processor.convertImage(path, appContext, result)
        plugin.processor.reset()
    }
}
