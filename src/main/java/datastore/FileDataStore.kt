/*
 * Persists a single value of T through a Serializer. The value is loaded on first use by data or
 * updateData and then kept in a StateFlow. Every load and update holds the mutex on the scope's
 * dispatcher, so within one instance migrations, corruption recovery and writes never overlap.
 */
package datastore

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.DataMigration
import androidx.datastore.core.DataStore
import handlers.CorruptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException

/**
 * Keeps one value in [produceFile]'s file. Reads, migrations and updates run one at a time on
 * [scope]'s dispatcher; a write goes to a temp file renamed over the old one.
 */
internal class FileDataStore<T>(
    produceFile: () -> File,
    private val serializer: Serializer<T>,
    private val migrations: List<DataMigration<T>>,
    private val corruptionHandler: CorruptionHandler<T>,
    scope: CoroutineScope
) : DataStore<T> {
    private val file by lazy(produceFile)
    /**
     * Without the scope's Job, withContext keeps each caller's Job. Work runs on the scope's
     * dispatcher but is cancelled with its caller.
     */
    private val context = scope.coroutineContext.minusKey(Job)
    /**
     * Not reentrant: a block passed to locked must not call locked again.
     */
    private val mutex = Mutex()
    private var state: MutableStateFlow<T>? = null

    /**
     * The lock is held only while loading. Collectors then follow the StateFlow, which never
     * completes and skips values equal to the last one.
     */
    override val data: Flow<T> = flow { emitAll(locked { loaded() }) }

    override suspend fun updateData(transform: suspend (t: T) -> T): T = locked {
        val current = loaded()
        val new = transform(current.value)
        if (new != current.value) {
            // An equal result skips the write. Writing before assigning leaves the in-memory value
            // unchanged if the write throws.
            write(new)
            current.value = new
        }
        new
    }

    private suspend fun <R> locked(block: suspend () -> R): R =
        withContext(context) { mutex.withLock { block() } }

    /** The value in memory; the first call reads the file and runs the migrations. */
    private suspend fun loaded(): MutableStateFlow<T> = state ?: run {
        val read = read()
        var value = read
        // Each migration is asked about the value left by the earlier ones. If anything here
        // throws, state stays null and the next call loads again.
        for (migration in migrations) {
            if (migration.shouldMigrate(value)) value = migration.migrate(value)
        }
        // The file is rewritten only when migration changed the value, but every cleanUp runs
        // either way.
        if (value != read) write(value)
        for (migration in migrations) migration.cleanUp()
        MutableStateFlow(value).also { state = it }
    }

    private suspend fun read(): T = try {
        if (file.exists()) file.inputStream().use { serializer.readFrom(it) } else serializer.defaultValue
    } catch (ex: CorruptionException) {
        // The handler's value replaces the corrupt file before it is used. A handler that throws
        // skips the write and fails the read.
        corruptionHandler.handleCorruption(ex).also { write(it) }
    }

    private suspend fun write(value: T) {
        file.parentFile?.mkdirs()
        val temp = File(file.path + ".tmp")
        try {
            temp.outputStream().use {
                serializer.writeTo(value, it)
                // Syncing before the rename keeps a crash from leaving a renamed file whose bytes
                // were never flushed.
                it.fd.sync()
            }
            if (!temp.renameTo(file)) throw IOException("Unable to rename $temp to $file")
        } finally {
            // After a successful rename the temp name is gone and this does nothing. Otherwise it
            // removes the partial file.
            temp.delete()
        }
    }
}
