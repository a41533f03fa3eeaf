package com.dream.float_window
import android.content.Context
object FloatWindowHelper {
    fun canDrawOverlays(context: Context): Boolean = TODO()
    fun showFloatWindow(context: Context): Unit = TODO()
    fun hideFloatWindow(context: Context): Unit = TODO()
    fun requestOverlayPermission(context: Context): Unit = TODO()
    fun setAppHomed(isHomed: Boolean): Unit = TODO()
    fun startPermissionCheck(context: Context): Unit = TODO()
}
