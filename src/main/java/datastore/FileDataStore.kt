package datastore
import handlers.CorruptionHandler
import androidx.datastore.core.DataMigration
import androidx.datastore.core.DataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import java.io.File
internal class FileDataStore<T>(produceFile: () -> File, serializer: Serializer<T>, migrations: List<DataMigration<T>>, corruptionHandler: CorruptionHandler<T>, scope: CoroutineScope) : DataStore<T> {
    override val data: Flow<T> get() = TODO()
    override suspend fun updateData(transform: suspend (t: T) -> T): T = TODO()
}
