/*
 * Inflates raw deflate messages in place: each call appends the input and a four-byte trailer to
 * an internal buffer, then inflates back into the same buffer until the inflater has consumed it
 * all. The dictionary carries over between calls unless noContextTakeover is set.
 */
package fensavio

import okio.Buffer
import okio.InflaterSource
import java.io.Closeable
import java.util.zip.Inflater

class DeflateDecompressor(private val noContextTakeover: Boolean) : Closeable {
  private val inflatedBuffer = Buffer()
  /**
   * true selects raw deflate data with no zlib header or checksum.
   */
  private val inflater = Inflater(true)
  private val inflaterSource = InflaterSource(inflatedBuffer, inflater)

  fun inflate(buffer: Buffer) {
    require(inflatedBuffer.size == 0L)

    if (noContextTakeover) {
      inflater.reset()
    }

    // 将 buffer 的全部资料写入 inflatedBuffer，并追加被去掉的结尾 (0x00 0x00 0xff 0xff)
    inflatedBuffer.writeAll(buffer)
    inflatedBuffer.writeInt(0x0000ffff)

    // 记录读完此次资料后 inflater 应累计读取的字节数。
    val totalBytesToRead = inflatedBuffer.size + inflater.bytesRead

    // 把压缩资料解读至 buffer
    do {
      inflaterSource.readOrInflate(buffer, Long.MAX_VALUE)
    } while (inflater.bytesRead < totalBytesToRead)

  }

  override fun close() = inflaterSource.close()
}
