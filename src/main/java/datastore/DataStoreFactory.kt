/*
 * Builds a FileDataStore from a serializer, file supplier and coroutine scope. It uses a
 * DefaultCorruptionHandler when none is given and folds every migration into one through
 * MigrationMerger.
 */
package datastore

import androidx.datastore.core.DataMigration
import androidx.datastore.core.DataStore
import handlers.CorruptionHandler
import handlers.DefaultCorruptionHandler
import kotlinx.coroutines.CoroutineScope
import java.io.File

object DataStoreFactory {
    @JvmOverloads
    fun <T> create(
        serializer: Serializer<T>,
        corruptionHandler: CorruptionHandler<T>? = null,
        migrations: List<DataMigration<T>> = emptyList(),
        scope: CoroutineScope,
        produceFile: () -> File
    ): DataStore<T> {
        val handler = corruptionHandler ?: DefaultCorruptionHandler()
        // The merged result is always passed as a one-element list, even when no migrations were
        // given.
        val mergedMigrations: List<DataMigration<T>> = listOf(MigrationMerger.merge(migrations))
        return FileDataStore(
            produceFile = produceFile,
            serializer = serializer,
            migrations = mergedMigrations,
            corruptionHandler = handler,
            scope = scope
        )
    }
}
