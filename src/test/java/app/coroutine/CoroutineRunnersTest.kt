/*
 * Checks the runInScope, runInScopeChecked, startCoroutineCancellable and resumeWithUnit helpers
 * against a bare ScopeCoroutine and a completion that records its result. The suppression lets the
 * file use ScopeCoroutine, which is internal to kotlinx.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutine

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.internal.ScopeCoroutine
import org.junit.Assert.*
import org.junit.Test
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted

class CoroutineRunnersTest {
    /**
     * Holds the result the last completion from completion() received; null means none was
     * resumed.
     */
    private var resumed: Result<Any?>? = null
    private fun completion(context: CoroutineContext = EmptyCoroutineContext) =
        Continuation<Any?>(context) { resumed = it }
    private fun scope() = ScopeCoroutine(EmptyCoroutineContext, completion())

    @Test
    fun runInScopeReturnsOrRethrows() {
        assertEquals("v", runInScope(scope(), 2) { "v" })
        val failure = IllegalStateException()
        assertSame(failure, assertThrows(IllegalStateException::class.java) { runInScope(scope(), 2) { throw failure } })

        // own timeout, block succeeded: its raw result
        val timedOut = scope().apply { cancel(TimeoutCancellationException("timeout", this)) }
        assertEquals("v", runInScopeChecked(timedOut, 2) { "v" })
        // The scope's completion is not resumed.
        assertNull(resumed)
    }

    @Test
    fun startsAndResumes() {
        val block: suspend String.() -> Int = { length }
        // Runs at once with receiver "abc" and delivers its length, 3, to the completion.
        block.startCoroutineCancellable("abc", completion())
        assertEquals(Result.success(3), resumed)

        val failure = IllegalStateException()
        val refuse = object : CoroutineDispatcher() {
            override fun dispatch(context: CoroutineContext, block: Runnable) = throw failure
        }
        var ran = false
        // Its context carries the refusing dispatcher; the body only sets ran.
        val job = suspend { ran = true }.createCoroutineUnintercepted(completion(refuse))
        resumed = null
        assertSame(failure, assertThrows(IllegalStateException::class.java) { resumeWithUnit(job, completion()) })
        // The dispatch failure is both thrown and delivered as a failed Result, and the body never
        // runs.
        assertEquals(Result.failure<Any?>(failure), resumed)
        assertFalse(ran)
    }
}
