/*
 * Builds a File path in the app's cache directory with a random UUID name, without creating the
 * file on disk.
 */
package app.cache

import android.content.Context

import java.io.File
import java.util.UUID

object TempCacheFiles {
    fun createCacheFile(context: Context): File {
        val fileName = UUID.randomUUID().toString()
        return File(context.cacheDir, fileName)
    }
}
