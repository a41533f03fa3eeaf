@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutine

import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.unboxState
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.probeCoroutineCreated

/**
 * Runs this block in the caller's thread with the context of [completion] installed,
 * and resumes [completion] with its result or the exception it threw.
 */
internal fun <R, T> (suspend R.() -> T).runSafely(receiver: R, completion: Continuation<T>) {
    // The block runs with and resumes through the continuation this returns, which may wrap
    // completion.
    val continuation = probeCoroutineCreated(completion)
    val result = try {
        val context = completion.context
        val oldValues = updateThreadContext(context, null)
        try {
            @Suppress("UNCHECKED_CAST")
            (this as Function2<R, Continuation<T>, Any?>).invoke(receiver, continuation)
        } finally {
            // Runs even when the block throws, so the caller's thread context is back before any
            // result is delivered.
            restoreThreadContext(context, oldValues)
        }
    } catch (cause: Throwable) {
        continuation.resumeWith(Result.failure(cause))
        return
    }
    // COROUTINE_SUSPENDED means the block will resume the continuation itself later; resuming here
    // too would complete it twice.
    if (result !== COROUTINE_SUSPENDED) {
        @Suppress("UNCHECKED_CAST")
        continuation.resumeWith(Result.success(result as T))
    }
}

internal fun <T, R> runInScope(
    scope: ScopeCoroutine<T>,
    receiver: R,
    block: suspend R.() -> T
): Any? {
    val result = try {
        @Suppress("UNCHECKED_CAST")
        (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, scope)
    } catch (cause: Throwable) {
        // A thrown exception is handled like a failed result, so scope.complete decides the
        // outcome either way.
        CompletedExceptionally(cause)
    }

    return when {
        result === COROUTINE_SUSPENDED -> COROUTINE_SUSPENDED
        else -> when (val completed = scope.makeCompletingOnce(result)) {
            // COMPLETING_WAITING_CHILDREN from makeCompletingOnce is reported as a suspension; the
            // scope finishes later.
            COMPLETING_WAITING_CHILDREN -> COROUTINE_SUSPENDED
            is CompletedExceptionally -> throw completed.cause
            else -> completed.unboxState()
        }
    }
}

/**
 * Like [runInScope], but a [TimeoutCancellationException] raised for [scope] itself is not rethrown:
 * the block's own failure is thrown instead, or else its raw result is returned.
 */
internal fun <T, R> runInScopeChecked(
    scope: ScopeCoroutine<T>,
    receiver: R,
    block: suspend R.() -> T
): Any? {
    val result = try {
        @Suppress("UNCHECKED_CAST")
        (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, scope)
    } catch (cause: Throwable) {
        CompletedExceptionally(cause)
    }

    return when {
        result === COROUTINE_SUSPENDED -> COROUTINE_SUSPENDED
        else -> when (val completed = scope.makeCompletingOnce(result)) {
            COMPLETING_WAITING_CHILDREN -> COROUTINE_SUSPENDED
            is CompletedExceptionally -> {
                val cause = completed.cause
                // any other exception is rethrown as is
                if (cause !is TimeoutCancellationException || cause.coroutine !== scope) throw cause
                // if the block failed, its exception is preferred
                if (result is CompletedExceptionally) throw result.cause
                // Cancelled only by the scope itself and the block succeeded: return the block's
                // raw result, not unwrapped.
                result
            }
            else -> completed.unboxState()
        }
    }
}
