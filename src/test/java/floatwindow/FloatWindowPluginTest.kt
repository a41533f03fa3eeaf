/*
 * Drives the float_window channel through an EngineHost that has FloatWindowPlugin attached.
 * ShadowSettings.setCanDrawOverlays sets what the plugin sees as the overlay permission. The tests
 * check the effects that can be observed: views held by the shadow window manager, activities
 * recorded as started, and the shared ForegroundState.enabled flag. pullApp2Front depends on that
 * permission, so each test sets it first.
 */
package floatwindow

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import android.view.WindowManager
import example.EngineHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class FloatWindowPluginTest {
    private val host = EngineHost().attach(FloatWindowPlugin())
    private val app = shadowOf(host.context)

    @Test
    fun hasFloatPermsFollowsThePermission() {
        ShadowSettings.setCanDrawOverlays(false)
        assertEquals(false, host.call("float_window", "hasFloatPerms").value)
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(true, host.call("float_window", "hasFloatPerms").value)
    }

    @Test
    fun showThenDismissOneWindow() {
        ShadowSettings.setCanDrawOverlays(true)
        // The shadow window manager lists the views currently added to the window manager, so its
        // size counts the overlays on screen.
        val wm = Shadow.extract<ShadowWindowManagerImpl>(host.context.getSystemService(WindowManager::class.java))
        host.call("float_window", "showFloatWindow")
        host.call("float_window", "showFloatWindow")
        // A second showFloatWindow adds no second view, so at most one overlay is ever shown.
        assertEquals(1, wm.views.size)
        host.call("float_window", "dismissFloatWindow")
        assertEquals(0, wm.views.size)
    }

    @Test
    fun goGetFloatWindowPermissionOpensItsSettings() {
        host.call("float_window", "goGetFloatWindowPermission")
        val started = app.nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.action)
        // The settings screen is opened for the app's own package, written as a package: URI.
        assertEquals("package:app.android", started.dataString)
    }

    @Test
    fun setAppHomedTakesOnlyABoolean() {
        host.call("float_window", "setAppHomed", true)
        // A String argument leaves the flag as it was, so the true set just before still holds.
        host.call("float_window", "setAppHomed", "false")
        assertEquals(true, ForegroundState.enabled)
        host.call("float_window", "setAppHomed", false)
        // ForegroundState is a global object, so its flag keeps this value after the test ends.
        assertFalse(ForegroundState.enabled)
    }

    @Test
    fun pullApp2FrontOnlyWhenAllowed() {
        val pm = shadowOf(host.context.packageManager)
        val main = ComponentName(host.context, "app.android.Main")
        pm.addActivityIfNotPresent(main)
        // This gives the package manager a MAIN and LAUNCHER activity in the app's package for the
        // plugin to bring to the front.
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        ShadowSettings.setCanDrawOverlays(false)
        host.call("float_window", "pullApp2Front")
        // Without the overlay permission, pullApp2Front starts nothing.
        assertNull(app.nextStartedActivity)
        ShadowSettings.setCanDrawOverlays(true)
        host.call("float_window", "pullApp2Front")
        // Once the permission is granted, the started intent targets the registered launcher
        // activity.
        assertEquals(main, app.nextStartedActivity.component)
    }
}
