/*
 * Checks the device_info_max channel and DeviceInfoHelper against Robolectric shadows. It covers
 * the info map built from time zone, locale, build, SIM and a stored device id, plus a negative
 * half-hour offset, Hong Kong Chinese and an empty stored id.
 */
package app.deviceinfo

import android.content.Context
import android.os.Build
import android.os.LocaleList
import android.os.Looper
import android.telephony.TelephonyManager
import example.EngineHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class DeviceInfoMaxPluginTest {
    /**
     * Captured per test and put back in restore, since the tests change process-wide defaults.
     */
    private val zone = TimeZone.getDefault()
    private val locales = LocaleList.getDefault()

    @After
    fun restore() {
        TimeZone.setDefault(zone)
        LocaleList.setDefault(locales)
    }

    @Test
    fun platformVersionAndInfoMap() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        // Built with the legacy code "in"; the info map reports the language as "id".
        LocaleList.setDefault(LocaleList(Locale("in", "ID")))
        ShadowBuild.setBrand("acme")
        ShadowBuild.setModel("Phone 7")
        val host = EngineHost()
        // Stored under local_device_id; the info map returns it as deviceId.
        host.context.getSharedPreferences("device.sp", Context.MODE_PRIVATE).edit()
            .putString("local_device_id", "ad-id-1").commit()
        shadowOf(host.context.getSystemService(TelephonyManager::class.java)).apply {
            setSimCountryIso("tw")
            setSimOperator("46692")
        }
        host.attach(DeviceInfoMaxPlugin())
        val release = Build.VERSION.RELEASE

        assertEquals("Android_$release", host.call("device_info_max", "getPlatformVersion").value)
        assertEquals(
            mapOf(
                "deviceId" to "ad-id-1", "systemLanguage" to "id", "systemVersion" to "Android_$release",
                "androidSdkInit" to "35", "phoneModel" to "acme_Phone+7", "timeZone" to "GMT+05:30",
                "timeZoneIdentifier" to "Asia/Kolkata", "systemRegion" to "ID",
                "carrierRegion" to "TW", "mcc_mnc" to "46692",
            ),
            host.call("device_info_max", "info").value,
        )
    }

    @Test
    fun negativeOffsetHongKongChineseAndEmptyStoredId() {
        val context = EngineHost().context
        TimeZone.setDefault(TimeZone.getTimeZone("America/St_Johns"))
        // A zone west of GMT with a half-hour part is formatted with a minus and two-digit
        // minutes.
        assertEquals("GMT-03:30", DeviceInfoHelper.getTimeZoneOffset())
        LocaleList.setDefault(LocaleList(Locale("zh", "HK")))
        // Chinese as used in Hong Kong is reported as zh-TW.
        assertEquals("zh-TW", DeviceInfoHelper.getSystemLanguage())

        // An empty stored id is returned as it is and starts a fetch; without Google Play services
        // the fetch logs and stores nothing.
        val prefs = context.getSharedPreferences("device.sp", Context.MODE_PRIVATE)
        prefs.edit().putString("local_device_id", "").commit()
        assertEquals("", DeviceInfoHelper.getDeviceId(context))
        val deadline = System.currentTimeMillis() + 10_000
        // The fetch finishes asynchronously, so this polls for up to ten seconds, draining the
        // main looper, until a getGAID log appears.
        while (ShadowLog.getLogsForTag("getGAID").isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // Exactly one getGAID log, whose message names the exception.
        assertEquals(listOf("GooglePlayServicesNotAvailableException"), ShadowLog.getLogsForTag("getGAID").map { it.msg })
        assertEquals("", prefs.getString("local_device_id", null))
    }
}
