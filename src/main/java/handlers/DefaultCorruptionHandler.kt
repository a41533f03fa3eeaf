/*
 * Rethrows the exception, so the store's load fails, and with it data or updateData.
 */
package handlers

import androidx.datastore.core.CorruptionException

/** Used when no handler is given: the read fails with the serializer's exception. */
class DefaultCorruptionHandler<T> : CorruptionHandler<T> {
    override suspend fun handleCorruption(ex: CorruptionException): T = throw ex
}
