/*
 * Declares the hook that FileDataStore's read calls when its serializer reports a corrupt file.
 */
package handlers

import androidx.datastore.core.CorruptionException

/**
 * Answers a CorruptionException met while reading the store's file with the value to use instead.
 */
interface CorruptionHandler<T> {
    suspend fun handleCorruption(ex: CorruptionException): T
}
