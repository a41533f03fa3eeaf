/*
 * Sends four messages in order through one DeflateCompressor and DeflateDecompressor pair, first
 * with noContextTakeover false and then true. Each message is compressed and then decompressed in
 * place in the same okio Buffer, and must read back unchanged, so any state the pair keeps between
 * messages has to stay matched on both sides.
 */
package fensavio

import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Test

class DeflateTest {
    @Test
    fun messagesRoundTrip() {
        for (noContextTakeover in listOf(false, true)) {
            val compressor = DeflateCompressor(noContextTakeover)
            val decompressor = DeflateDecompressor(noContextTakeover)
            for (message in listOf("hello hello hello", "hello again, hello", "x".repeat(5000), "hello")) {
                val buffer = Buffer().writeUtf8(message)
                compressor.deflate(buffer)
                decompressor.inflate(buffer)
                assertEquals(message, buffer.readUtf8())
            }
        }
    }
}
