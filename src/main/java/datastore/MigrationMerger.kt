/*
 * Combines several DataMigrations into one that applies them in list order.
 */
package datastore

import androidx.datastore.core.DataMigration

internal object MigrationMerger {
    /** Runs, in order, each of [migrations] that wants the data as the earlier ones left it. */
    fun <T> merge(migrations: List<DataMigration<T>>): DataMigration<T> = object : DataMigration<T> {
        // Asked only of the data as given, so a migration that would apply only after another's
        // change cannot trigger the merge alone.
        override suspend fun shouldMigrate(currentData: T) = migrations.any { it.shouldMigrate(currentData) }

        override suspend fun migrate(currentData: T): T {
            var data = currentData
            for (migration in migrations) {
                if (migration.shouldMigrate(data)) data = migration.migrate(data)
            }
            return data
        }

        // Runs in list order; a cleanUp that throws skips the ones after it.
        override suspend fun cleanUp() = migrations.forEach { it.cleanUp() }
    }
}
