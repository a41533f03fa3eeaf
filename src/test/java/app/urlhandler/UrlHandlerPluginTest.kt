/*
 * Checks the URL channel's openUrl reply and the activity it starts. Each test builds a fresh
 * EngineHost and attaches the plugin to it. open sends one call through the host's messenger and
 * returns the value of the reply. Robolectric's shadow application records every activity that is
 * started, and the tests read those activities back to check them.
 */
package app.urlhandler

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import example.EngineHost
import messaging.MessageChannels
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UrlHandlerPluginTest {
    private val host = EngineHost()
    /**
     * nextStartedActivity returns the oldest started intent that has not been read yet and removes
     * it from the queue, or null when none is left, so the assertions check launches in the order
     * they happened.
     */
    private val app = shadowOf(host.context)

    init {
        // JUnit builds a new instance for each test, so every test gets the plugin attached before
        // its first call.
        UrlHandlerPlugin.attach(host.context, host.messenger)
    }

    private fun open(url: String) = host.call(MessageChannels.URL_CHANNEL, "openUrl", url).value

    @Test
    fun intentUrlsStartWhatResolvesThemElseTheirFallback() {
        val scanner = ComponentName("com.example.scanner", "com.example.scanner.Scan")
        shadowOf(host.context.packageManager).apply {
            addActivityIfNotPresent(scanner)
            // The filter matches a VIEW intent with the zxing scheme, so the parsed intent URL on
            // the next line resolves to this activity.
            addIntentFilterForActivity(scanner, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addCategory(Intent.CATEGORY_BROWSABLE)
                addDataScheme("zxing")
            })
        }
        assertEquals(true, open("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"))
        assertEquals("zxing://scan/", app.nextStartedActivity.dataString)

        assertEquals(true, open("intent://x/#Intent;scheme=nothere;S.browser_fallback_url=market%3A%2F%2Fdetails%3Fid%3Dcom.example;end"))
        val market = app.nextStartedActivity
        assertEquals("market://details?id=com.example", market.dataString)
        // The mask ignores every other flag, so this checks only that FLAG_ACTIVITY_NEW_TASK is
        // set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, market.flags and Intent.FLAG_ACTIVITY_NEW_TASK)

        assertEquals(true, open("intent://x/#Intent;scheme=nothere;S.browser_fallback_url=https%3A%2F%2Fexample.com%2Fapp;end"))
        assertEquals("https://example.com/app", app.nextStartedActivity.dataString)
    }

    @Test
    fun webUrlsAndEmptyAnswerFalseOtherSchemesOpenInAViewer() {
        assertEquals(false, open("http://example.com"))
        assertEquals(false, open("https://example.com"))
        // Plain http and https URLs, and the empty string, all answer false; the null below shows
        // that none of them started anything.
        assertEquals(false, open(""))
        assertNull(app.nextStartedActivity)

        // Any other scheme is opened as a VIEW intent with the URL as its data, even though no
        // activity for mailto is registered here.
        assertEquals(true, open("mailto:someone@example.com"))
        val viewer = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        assertEquals("mailto:someone@example.com", viewer.dataString)
    }
}
