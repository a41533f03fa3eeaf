/*
 * Tests a store from DataStoreFactory that keeps one Int as text in a temporary file. A new store
 * can be made over the same file at any time, which lets a test check what actually reached the
 * disk. Reads and updates go through the store's data and updateData, and a migration or
 * corruption handler can be added. The Unconfined scope runs the store's work on the thread that
 * calls it.
 */
package datastore

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.DataMigration
import handlers.CorruptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import java.io.File
import java.io.InputStream
import java.io.OutputStream

class FileDataStoreTest {
    /**
     * createTempFile reserves a unique name, and deleting the file straight away leaves no file at
     * that path, so the first read falls back to defaultValue, which is 0.
     */
    private val file = File.createTempFile("store", "").also { it.delete() }

    // an Int as text; a negative one fails half-written
    private object IntSerializer : Serializer<Int> {
        override val defaultValue = 0
        override suspend fun readFrom(input: InputStream) =
            input.reader().readText().let { it.toIntOrNull() ?: throw CorruptionException(it, null) }
        override suspend fun writeTo(t: Int, output: OutputStream) {
            output.write("$t".toByteArray())
            check(t >= 0)
        }
    }

    /**
     * Each call builds a separate store over the same file, with no handler and no migrations
     * unless they are passed in.
     */
    private fun store(handler: CorruptionHandler<Int>? = null, migrations: List<DataMigration<Int>> = emptyList()) =
        DataStoreFactory.create(IntSerializer, handler, migrations, CoroutineScope(Dispatchers.Unconfined)) { file }

    @Test
    fun storesValueInFile() = runBlocking {
        val store = store()
        assertEquals(0, store.data.first())
        // updateData answers with the new value: 0 + 5 gives 5.
        assertEquals(5, store.updateData { it + 5 })
        // Writing -1 puts "-1" on the stream before check fails; the two lines after this one
        // require the value 5 to survive both in memory and on disk.
        assertThrows(IllegalStateException::class.java) { runBlocking { store.updateData { -1 } } }
        assertEquals(5, store.data.first())
        assertEquals(5, store().data.first())
    }

    @Test
    fun migrationsRunInOrder() = runBlocking {
        val log = mutableListOf<String>()
        fun migration(name: String, from: Int, to: Int) = object : DataMigration<Int> {
            // Each migration runs only from its own starting value: a turns 0 into 1, and then b
            // sees that 1 and turns it into 2.
            override suspend fun shouldMigrate(currentData: Int) = currentData == from
            override suspend fun migrate(currentData: Int) = to.also { log += name }
            override suspend fun cleanUp() { log += "clean $name" }
        }
        val migrations = listOf(migration("a", 0, 1), migration("b", 1, 2))
        assertEquals(2, store(migrations = migrations).data.first())
        // Both migrations run, in list order, before either cleanUp is called.
        assertEquals(listOf("a", "b", "clean a", "clean b"), log)
        log.clear()
        assertEquals(2, store(migrations = migrations).data.first())
        // The file already holds 2, so neither migration runs, yet cleanUp is still called for
        // each of them.
        assertEquals(listOf("clean a", "clean b"), log)
    }

    @Test
    fun corruptDataGoesToHandler() = runBlocking {
        file.writeText("bad")
        // With no handler, the corruption reaches the reader as an exception.
        assertThrows(CorruptionException::class.java) { runBlocking { store().data.first() } }
        val handler = object : CorruptionHandler<Int> {
            override suspend fun handleCorruption(ex: CorruptionException) = ex.message!!.length
        }
        // The handler's replacement, the length of "bad", which is 3, is what the store returns
        // and also what it writes back to the file.
        assertEquals(3, store(handler).data.first())
        assertEquals("3", file.readText())
    }
}
