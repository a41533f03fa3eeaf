/*
 * Declares how a value of T is read from and written to streams, with a default value to fall back
 * on.
 */
package datastore

import androidx.datastore.core.CorruptionException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

interface Serializer<T> {
    val defaultValue: T
    @Throws(CorruptionException::class)
    suspend fun readFrom(input: InputStream): T
    @Throws(IOException::class)
    suspend fun writeTo(t: T, output: OutputStream)
}
