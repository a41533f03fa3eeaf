/*
 * Answers one capability question from two system facts, GlUtils' GLES major version and the
 * ActivityManager low-RAM flag; both must pass.
 */
package app.device

import android.app.ActivityManager
import android.content.Context
import app.gl.GlUtils

object DeviceUtils {
    /**
     * Whether the device can run the filter renderer, which hands the engine each preview frame's
     * bytes besides its texture: GLES 3 and not a low-RAM device.
     */
    fun supportsFilter(context: Context): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return GlUtils.glEsVersion(context) >= 3 && !am.isLowRamDevice
    }
}
