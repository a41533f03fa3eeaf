package app.urlhandler

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.text.TextUtils
import android.util.Log

internal class UrlLauncher {

    companion object {
        /**
         * Urls with these schemes make openUrl return false without launching anything.
         */
        private val schemes = listOf("http", "https")

        /**
         * Returns true as soon as one activity resolved for intent with MATCH_DEFAULT_ONLY belongs
         * to pkgName. Returns false when context is null or no activity resolves.
         */
        private fun isHandledByPackage(context: Context?, intent: Intent, pkgName: String): Boolean {
            var hasPackage = false
            val pManager = context?.packageManager
            val resolvedList: List<ResolveInfo>? = pManager?.queryIntentActivities(
                intent,
                PackageManager.MATCH_DEFAULT_ONLY
            )
            if (resolvedList == null) return false
            for (r in resolvedList) {
                if (r.activityInfo.packageName == pkgName) {
                    hasPackage = true
                    break
                }
            }
            return hasPackage
        }

        /**
         * A null context or empty url does nothing. Launch errors are only logged, so callers
         * cannot tell whether an activity actually started.
         */
        private fun openInBrowser(context: Context?, url: String, inNewTask: Boolean) {
            if (context != null &&
                !TextUtils.isEmpty(url)
            ) {
                try {
                    val intent =
                            Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    if (inNewTask) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(intent)
                } catch (ex: Exception) {
                    Log.e("PayerMaxHelper", ex.message ?: "")
                }
            }
        }

        private fun openInMarket(context: Context?, url: String, force2Google: Boolean) {
            try {
                val intent =
                        Intent(Intent.ACTION_VIEW, Uri.parse(url))
                // The intent is pinned to that package when force2Google is set or when one of its
                // activities handles the url. Otherwise any matching app may take it.
                if (force2Google || isHandledByPackage(context, intent, "com.android.vending")) {
                    intent.setPackage("com.android.vending")
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context?.startActivity(intent)
            } catch (ex: Exception) {
                // If building or starting the intent throws, the same url is retried through
                // openInBrowser in a new task.
                try {
                    openInBrowser(context, url, true)
                } catch (ex2: Exception) {
                    Log.e("PayerMaxHelper", ex.message ?: "")
                }
            }
        }

        fun openUrl(context: Context?, url: String): Boolean {
            if (!TextUtils.isEmpty(url)) {
                val uri = Uri.parse(url)
                if (uri.scheme == "intent") {
                    try {
                        val intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
                        if (intent != null) {
                            intent.addCategory(Intent.CATEGORY_BROWSABLE)
                            // Clearing component and selector leaves the action, data and
                            // categories to decide which activity runs. Removing the four URI
                            // grant flags keeps the parsed intent from passing those permissions.
                            intent.component = null
                            intent.selector = null
                            intent.flags = intent.flags and (
                                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                                    Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
                                ).inv()
                            // With a null context this is false, so the fallback extra is tried. A
                            // null context then also reaches openInBrowser, which ignores it.
                            if (context?.packageManager?.resolveActivity(
                                    intent,
                                    PackageManager.MATCH_DEFAULT_ONLY
                                ) != null
                            ) {
                                context.startActivity(intent)
                                return true
                            } else {
                                val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                                if (!TextUtils.isEmpty(fallbackUrl)) {
                                    if (fallbackUrl == null || !fallbackUrl.startsWith("market://")) {
                                        openInBrowser(context, fallbackUrl ?: "", true)
                                    } else {
                                        openInMarket(context, fallbackUrl, false)
                                    }
                                    return true
                                }
                            }
                        }
                    } catch (ex: Exception) {
                        Log.e("PayerMaxHelper", ex.message ?: "")
                    }
                }
                return if (schemes.contains(uri.scheme)) {
                    false
                } else {
                    openInBrowser(context, url, true)
                    true
                }
            }
            return false
        }
    }
}
