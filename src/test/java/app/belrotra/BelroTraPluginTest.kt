/*
 * Drives the "prohibit_screen" channel against a Robolectric activity. It checks the platform
 * version reply, that screenshotOFF sets FLAG_SECURE on the window and screenshotON clears it, and
 * notImplemented for an unknown method.
 */
package app.belrotra

import android.app.Activity
import android.os.Build
import android.view.WindowManager
import example.EngineHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BelroTraPluginTest {
    @Test
    fun screenshotFlagFollowsTheCallsAndOtherNamesAreNotImplemented() {
        val plugin = BelroTraPlugin()
        val host = EngineHost().attach(plugin)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The screenshot calls change this activity's window, so it is attached before them.
        host.attachActivity(plugin, activity)
        // Read on each call and masked to FLAG_SECURE alone, so other window flags never affect
        // the comparisons.
        val flags = { activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE }

        assertEquals("Android ${Build.VERSION.RELEASE}", host.call("prohibit_screen", "getPlatformVersion").value)
        assertEquals(true, host.call("prohibit_screen", "screenshotOFF").value)
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE, flags())
        assertEquals(true, host.call("prohibit_screen", "screenshotON").value)
        assertEquals(0, flags())
        assertTrue(host.call("prohibit_screen", "other").notImplemented)
    }
}
