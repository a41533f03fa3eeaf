/*
 * Checks that HeadersReader stops at the blank line and leaves the body in the source, and that
 * successive readLine calls share one length budget.
 */
package app.http.headers

import okio.Buffer
import org.junit.Assert.*
import org.junit.Test
import java.io.EOFException

class HeadersReaderTest {
    @Test
    fun readsHeadersWithinOneBudget() {
        val source = Buffer().writeUtf8("A: 1\r\nB: 2\r\n\r\nbody")
        val headers = HeadersReader(source).readHeaders()
        assertEquals(listOf("1", "2"), listOf(headers["A"], headers["B"]))
        assertEquals("body", source.readUtf8())

        val kib = "x".repeat(1024)
        val reader = HeadersReader(Buffer().writeUtf8(kib.repeat(200) + "\n" + kib.repeat(57) + "\n"))
        assertEquals(200 * 1024, reader.readLine().length)
        // The second line, though only 57 KiB, throws EOFException after the 200 KiB line.
        assertThrows(EOFException::class.java) { reader.readLine() }
    }
}
