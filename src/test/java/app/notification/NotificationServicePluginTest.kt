/*
 * Exercises NotificationServicePlugin through EngineHost. It covers the SDK level reply, badge
 * counts through ShortcutBadger with a chosen home launcher, and push payloads from launch and new
 * intents sent on the pushPayload event channel. Each test builds a fresh host and plugin in its
 * field initialisers.
 */
package app.notification

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.msg.model.IMMessage
import example.EngineHost
import me.leolin.shortcutbadger.ShortcutBadger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class NotificationServicePluginTest {
    private val host = EngineHost()
    private val plugin = NotificationServicePlugin().also { host.attach(it) }
    /**
     * Event channel on which the payloads arrive.
     */
    private val PAYLOAD = "notification_service_plugin/pushPayload"

    /**
     * Carries message id, sender and type extras; the payloads asserted below keep only type.
     */
    private fun fcmIntent(type: String) =
        Intent().putExtra("google.message_id", "0:1").putExtra("from", "12").putExtra("type", type)

    /** This app's launch activity and [launcher]'s HOME one; ShortcutBadger checks anew. */
    private fun homeLauncher(launcher: String) {
        val pm = shadowOf(host.context.packageManager)
        for ((c, category) in listOf(ComponentName(host.context, "app.android.Main") to Intent.CATEGORY_LAUNCHER,
                ComponentName(launcher, "Home") to Intent.CATEGORY_HOME)) {
            pm.addActivityIfNotPresent(c)
            pm.addIntentFilterForActivity(c, IntentFilter(Intent.ACTION_MAIN).apply {
                addCategory(category); addCategory(Intent.CATEGORY_DEFAULT)
            })
        }
        // ShortcutBadger caches its support answer and chosen badger in these static fields.
        // Clearing them makes it detect the new home launcher.
        ReflectionHelpers.setStaticField(ShortcutBadger::class.java, "sIsBadgeCounterSupported", null)
        ReflectionHelpers.setStaticField(ShortcutBadger::class.java, "sShortcutBadger", null)
    }

    @Test
    fun getAndroidSDKInt() {
        assertEquals(Build.VERSION.SDK_INT, host.call("notification_service", "getAndroidSDKInt").value)
    }

    @Test
    fun setBadgeNumberWhereTheLauncherHasBadges() {
        homeLauncher("com.teslacoilsw.launcher")
        assertEquals(true, host.call("notification_service", "setBadgeNumber", 5).value)
        val insert = shadowOf(host.context.contentResolver).insertStatements.last()
        // With that launcher as home, the count goes out as an insert into its unread_count
        // provider.
        assertEquals("content://com.teslacoilsw.notifier/unread_count", insert.uri.toString())
        assertEquals(5, insert.contentValues.getAsInteger("count"))

        shadowOf(host.context.packageManager).removePackage("com.teslacoilsw.launcher")
        homeLauncher("com.example.home")
        // Once that package is removed and an unknown one is home, the call replies false.
        assertEquals(false, host.call("notification_service", "setBadgeNumber", 3).value)
    }

    @Test
    fun launchPayloadIsSentOnceOnListen() {
        NIMClient.setMode(1)
        val activity = Robolectric.buildActivity(Activity::class.java, fcmIntent("chat")).setup().get()
        val binding = host.attachActivity(plugin, activity)
        // The launch intent's payload reaches the first listener as a map holding just its type.
        val events = host.listen(PAYLOAD, "launchPushPayload")
        assertEquals(listOf(mapOf("type" to "chat")), events)

        val again = host.listen(PAYLOAD, "launchPushPayload")
        binding.onNewIntent(fcmIntent("later"))
        // A second listener gets neither the launch payload again nor the later intent's.
        assertEquals(listOf<Any?>(), again)
    }

    @Test
    fun newIntentSendsNotifyContentElseFcm() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val binding = host.attachActivity(plugin, activity)
        val events = host.listen(PAYLOAD, "launchPushPayload")

        val notify = Intent().putExtra(
            "com.netease.nim.EXTRA.NOTIFY_CONTENT", arrayListOf(IMMessage.withPushPayload(mapOf("id" to "7"))))
        binding.onNewIntent(notify)
        // The notify-content extra yields its push payload plus isOnline true, and the extra is
        // removed from the intent afterwards.
        assertEquals(listOf(mapOf("id" to "7", "isOnline" to true)), events)
        assertFalse(notify.hasExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT"))

        NIMClient.setMode(0)
        binding.onNewIntent(fcmIntent("call"))
        // After setMode(0) an FCM intent produces no event; after setMode(1) the same intent sends
        // its type.
        assertEquals(1, events.size)
        NIMClient.setMode(1)
        binding.onNewIntent(fcmIntent("call"))
        assertEquals(mapOf("type" to "call"), events.last())
    }
}
