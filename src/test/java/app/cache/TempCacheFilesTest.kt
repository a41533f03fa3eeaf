/*
 * Checks that two createCacheFile calls give different files, both directly inside the app's cache
 * directory.
 */
package app.cache

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TempCacheFilesTest {
    @Test
    fun givesDistinctPathsInCacheDir() {
        val context = RuntimeEnvironment.getApplication()
        val a = TempCacheFiles.createCacheFile(context)
        val b = TempCacheFiles.createCacheFile(context)
        assertNotEquals(a, b)
        // Compares parent directories only; whether the files exist is not checked.
        assertEquals(listOf(context.cacheDir, context.cacheDir), listOf(a.parentFile, b.parentFile))
    }
}
