package app.http.headers

import okio.BufferedSource
import okhttp3.Headers
import java.io.EOFException

class HeadersReader(private val source: BufferedSource) {

    /**
     * The budget of 256 * 1024 = 262,144 is shared by every line this reader returns. After a
     * 100-character line, the next read allows 262,044.
     */
    private var limit: Long = 256 * 1024

    /** Reads header lines up to the first blank line. */
    @Throws(EOFException::class)
    fun readHeaders(): Headers {

        val headers = Headers.Builder()
        // parse the result headers until the first blank line
        while (true) {
            val line = readLine()

            // The blank terminator is not added, and its zero length leaves the limit unchanged.
            if (line.isEmpty()) {
                break
            }

            headers.add(line)
        }

        return headers.build()
    }

    /** Reads one line and counts its length against the remaining limit. */
    @Throws(EOFException::class)
    fun readLine(): String {
        val line = source.readUtf8LineStrict(limit)
        limit -= line.length.toLong()

        return line
    }
}
