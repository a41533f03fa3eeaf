package fensavio

import okio.Buffer
import okio.ByteString
import java.io.Closeable
import java.util.zip.Deflater
import okio.DeflaterSink

class DeflateCompressor(private val noContextTakeover: Boolean) : Closeable {
  private val deflatedBuffer = Buffer()
  /**
   * Default level with nowrap set: raw deflate, with no zlib header or checksum.
   */
  private val deflater = Deflater(Deflater.DEFAULT_COMPRESSION, true)
  private val deflaterSink = DeflaterSink(deflatedBuffer, deflater)

  /**
   * Returns true if [this] ends with [suffix].
   */
  private fun Buffer.endsWithTail(suffix: ByteString): Boolean =
    rangeEquals(size - suffix.size, suffix)

  fun deflate(buffer: Buffer) {
    // Each call moves all of deflatedBuffer into buffer, so it must start empty.
    require(deflatedBuffer.size == 0L)

    // Without a reset, the dictionary carries over from earlier messages.
    if (noContextTakeover) {
      deflater.reset()
    }

    // 將 buffer 的全部資料壓縮並存入 deflatedBuffer。
    deflaterSink.write(buffer, buffer.size)
    deflaterSink.flush()

    // Strip the trailing 0x00 0x00 0xff 0xff left by the flush;
    // otherwise append a single 0x00 byte.
    if (deflatedBuffer.endsWithTail(DeflateTrailer.TAIL)) {
      deflatedBuffer.readAndWriteUnsafe().use {
        // Cutting 4 of the 5 matched bytes keeps a final 0x00, as the else branch does.
        it.resizeBuffer(deflatedBuffer.size - 4)
      }
    } else {
      deflatedBuffer.writeByte(0x00)
    }
    // The write above emptied buffer, so it now holds the compressed output instead of the input.
    buffer.write(deflatedBuffer, deflatedBuffer.size)
  }

  override fun close() = deflaterSink.close()
}
