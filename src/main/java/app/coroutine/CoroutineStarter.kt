/*
 * Starts coroutines, or resumes existing ones, through their context's interceptor so that a start
 * can be cancelled. startCoroutineCancellable builds the coroutine without interception, wraps it,
 * then resumes it with Unit. Any exception thrown while starting is sent as a failure to a
 * completion continuation, `completion` or `fatalCompletion`, and then rethrown.
 */
@file:OptIn(InternalCoroutinesApi::class)

package app.coroutine

import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.resumeCancellableWith
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted

internal fun <R, T> (suspend R.() -> T).startCoroutineCancellable(
    receiver: R,
    completion: Continuation<T>,
    onCancellation: ((cause: Throwable) -> Unit)? = null
) {
    try {
        createCoroutineUnintercepted(receiver, completion).intercepted()
            .resumeCancellableWith(Result.success(Unit), onCancellation)
    } catch (e: Throwable) {
        completion.resumeWithException(e)
    }
}

/**
 * Resumes this continuation with [exception] and then rethrows it.
 */
private fun Continuation<*>.resumeWithException(exception: Throwable) {
    resumeWith(Result.failure(exception))
    // The rethrow means the caller still sees the start failure after the continuation has been
    // resumed with it.
    throw exception
}

public fun resumeWithUnit(block: Continuation<Unit>, fatalCompletion: Continuation<*>) {
    try {
        block.intercepted().resumeCancellableWith(Result.success(Unit))
    } catch (e: Throwable) {
        fatalCompletion.resumeWithException(e)
    }
}
