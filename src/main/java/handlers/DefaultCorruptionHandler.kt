package handlers
import androidx.datastore.core.CorruptionException
class DefaultCorruptionHandler<T> : CorruptionHandler<T> {
    override suspend fun handleCorruption(ex: CorruptionException): T = TODO()
}
