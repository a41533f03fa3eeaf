/*
 * Collects device facts for a caller: the default time zone as a GMT offset string and an ID, the
 * first system locale reduced to a language tag and a region, and a device ID kept in private
 * shared preferences. The device ID path has two parts: fetchAdvertisingId writes the advertising
 * ID in the background, and getDeviceId only reads the stored value, starting a fetch when none is
 * there.
 */
package app.deviceinfo

import android.content.Context
import android.os.LocaleList
import android.util.Log
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale
import java.util.TimeZone

object DeviceInfoHelper {

    // ============================================================
    // TimeZone
    // GMT+08:00
    // ============================================================
    @JvmStatic
    fun getTimeZoneOffset(): String {
        val tz = TimeZone.getDefault()
        // Converts the raw offset from milliseconds to whole minutes, then formats the sign and
        // the absolute value separately; -12600000 ms gives -210 minutes, hours 3, minutes 30 and
        // "GMT-03:30", while 28800000 ms gives "GMT+08:00".
        val offsetMinutes = tz.rawOffset / 1000 / 60
        val sign = if (offsetMinutes >= 0) "+" else "-"
        val abs = kotlin.math.abs(offsetMinutes)
        val hours = abs / 60
        val minutes = abs % 60
        // Locale.ROOT keeps the digits ASCII whatever the default locale is.
        return "GMT%s%02d:%02d".format(Locale.ROOT, sign, hours, minutes)
    }

    // ============================================================
    // TimeZone ID
    // ============================================================
    @JvmStatic
    fun getTimeZoneId(): String = TimeZone.getDefault().id   // Asia/Taipei

    // ============================================================
    // 内部存储 key
    // ============================================================
    private const val PREF_NAME = "device.sp"
    /**
     * Holds the advertising ID once fetchAdvertisingId has stored it; getStoredDeviceId reads the
     * same key.
     */
    private const val KEY_DEVICE_ID = "local_device_id"

    // ============================================================
    // SystemLocale（统一调用）
    // ============================================================
    private fun getSystemLocale(): Locale {
        // Only the first entry of the user's locale list is used, by both getSystemLanguage and
        // getSystemRegion.
        return LocaleList.getDefault()[0]
    }

    // ============================================================
    // deviceId
    // ============================================================
    private fun getStoredDeviceId(context: Context): String? {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_DEVICE_ID, null)
    }

    // ============================================================
    // GAID 获取
    // ============================================================
    fun fetchAdvertisingId(context: Context) {
        // The coroutine starts on the main thread and moves the blocking advertising ID lookup to
        // the IO dispatcher, because that call may not run on the main thread. The function
        // returns at once, before any ID is stored.
        MainScope().launch {
            withContext<Unit>(Dispatchers.IO) {
                try {
                    val info = AdvertisingIdClient.getAdvertisingIdInfo(context)
                    // A null ID ends the block with nothing stored.
                    val gaid = info.id ?: return@withContext

                    // Empty IDs and IDs containing "0000-0000" are not stored, so getDeviceId
                    // keeps returning null and keeps requesting a fetch.
                    if (gaid.isNotEmpty() && !gaid.contains("0000-0000")) {
                        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                        // apply updates the in-memory preferences at once and writes to disk in
                        // the background.
                        prefs.edit().putString(KEY_DEVICE_ID, gaid).apply()
                    }

                } catch (e: java.io.IOException) {
                    // Every failure is only logged, and the stored value stays as it was.
                    Log.d("getGAID", "IOException")
                } catch (e: GooglePlayServicesNotAvailableException) {
                    Log.d("getGAID", "GooglePlayServicesNotAvailableException")
                } catch (e: Exception) {
                    Log.d("getGAID", "Exception:$e")
                }
            }
        }
    }

    // ============================================================
    // getDeviceId
    // ============================================================
    fun getDeviceId(context: Context): String? {
        // On a fresh install the first call returns null; a later call can return the advertising
        // ID once the background fetch has stored it.
        val id = getStoredDeviceId(context)
        if (id.isNullOrEmpty()) {
            fetchAdvertisingId(context)      // 异步刷新，不影响当前返回
        }
        return id
    }

    // ============================================================
    // SystemLanguage
    // ============================================================

    fun getSystemLanguage(): String {
        val locale = getSystemLocale()

        // en-US / zh-HK / in-ID; en / zh when the locale has no region
        var language = if (locale.country.isEmpty()) locale.language else "${locale.language}-${locale.country}"

        // zh-HK 映射为 zh-TW
        if (language == "zh-HK") {
            language = "zh-TW"
        } else if (language.startsWith("zh-")) {
            // zh-CN / zh-TW / zh-SG
            language = language // 保留
        } else if (language.contains("-")) {
            // en-US / fr-FR / ms-MY 只保留主语言
            language = language.split("-")[0]
        }

        // in 转为 id
        if (language.lowercase(Locale.ROOT) == "in") {
            // The comparison ignores case, and only a bare "in" reaches it, because a tag such as
            // "in-ID" was already cut to "in" by the hyphen branch.
            language = "id"
        }

        // Traces: zh-HK becomes zh-TW, zh-CN stays zh-CN, en-US becomes en, in-ID becomes in and
        // then id, and a locale without a region keeps only its language.
        return language
    }

    // ============================================================
    // SystemRegion
    // Locale.country
    // ============================================================
    fun getSystemRegion(): String? {
        val loc = getSystemLocale()
        // Returns the region code of the first locale, or an empty string when that locale has no
        // region.
        return loc.country
    }
}
