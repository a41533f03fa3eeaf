/*
 * Holds the trailer bytes that DeflateCompressor looks for at the end of flushed output.
 */
package fensavio

import okio.ByteString
import okio.ByteString.Companion.decodeHex

internal object DeflateTrailer {
  val TAIL: ByteString = "000000ffff".decodeHex()
}
