package datastore
import androidx.datastore.core.DataMigration
internal object MigrationMerger {
    fun <T> merge(migrations: List<DataMigration<T>>): DataMigration<T> = TODO()
}
