/*
 * Wraps ShortcutBadger so both calls accept a null context: it reports no support and ignores the
 * count.
 */
package u5

import android.content.Context
import me.leolin.shortcutbadger.ShortcutBadger

/** The launcher badge, through ShortcutBadger; a null context is not supported. */
object BadgeHelper {
    fun isSupported(context: Context?): Boolean =
        context != null && ShortcutBadger.isBadgeCounterSupported(context)

    fun setBadgeNumber(context: Context?, number: Int) {
        if (context != null) ShortcutBadger.applyCount(context, number)
    }
}
