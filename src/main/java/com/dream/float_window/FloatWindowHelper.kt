/*
 * Keeps at most one floating image window over other apps in a process-wide field. The window is
 * shown and hidden through the WindowManager of whatever context is passed. The helper also wraps
 * the overlay permission: checking it, sending the user to grant it, and using it to bring the app
 * back to the front.
 */
package com.dream.float_window

import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import app.android.R
import floatwindow.ForegroundState

/** The floating window over other apps and the overlay permission it needs. */
object FloatWindowHelper {
    /**
     * Non-null from the moment addView returns until hideFloatWindow runs, which makes repeated
     * show and hide calls do nothing.
     */
    private var floatView: View? = null

    private fun windowManager(context: Context) = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    fun canDrawOverlays(context: Context): Boolean = Settings.canDrawOverlays(context)

    /** Adds the floating window when allowed and not yet shown. */
    fun showFloatWindow(context: Context) {
        if (floatView != null || !canDrawOverlays(context)) return
        val view = ImageView(context).apply { setImageResource(R.drawable.float_window) }
        // WRAP_CONTENT sizes the window to its image, and FLAG_NOT_FOCUSABLE leaves key input to
        // whatever is beneath.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        )
        windowManager(context).addView(view, params)
        floatView = view
    }

    fun hideFloatWindow(context: Context) {
        floatView?.let { windowManager(context).removeView(it) }
        floatView = null
    }

    /** Opens the system screen where the user grants this app's overlay permission. */
    fun requestOverlayPermission(context: Context) {
        // The package URI takes the settings screen straight to this app.
        val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.packageName))
        // NEW_TASK lets a non-Activity context start the screen.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** The app went to the home screen (true) or came back (false). */
    fun setAppHomed(isHomed: Boolean) {
        // Stores the flag in ForegroundState exactly as given.
        ForegroundState.enabled = isHomed
    }

    /**
     * Brings the app's own task to the front; starting an activity from the background is allowed
     * to an app that holds the overlay permission.
     */
    fun startPermissionCheck(context: Context) {
        if (!canDrawOverlays(context)) return
        // Nothing happens when the package has no launch intent.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        context.startActivity(intent)
    }
}
