/*
 * Wraps a SavedStateRegistry for a SavedStateOwner and ties it to the owner's lifecycle. Calls
 * must come in the order attach, restore, save: performAttach works only while the lifecycle is
 * still INITIALIZED, and performRestore attaches first when needed and must run before the owner
 * reaches STARTED.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.savedstate

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.savedstate.Recreator
import androidx.savedstate.SavedStateRegistry

class SavedStateController private constructor(private val owner: SavedStateOwner) {
    val savedStateRegistry = SavedStateRegistry()
    private var attached = false

    fun performAttach() {
        val lifecycle = owner.lifecycle
        check(lifecycle.currentState === Lifecycle.State.INITIALIZED) {
            "Restarter must be created only during owner's initialization stage"
        }
        lifecycle.addObserver(Recreator(owner))
        savedStateRegistry.performAttach(lifecycle)
        attached = true
    }

    fun performRestore(savedState: Bundle?) {
        // Lets callers skip an explicit performAttach, but the INITIALIZED check inside it still
        // applies.
        if (!attached) performAttach()
        val lifecycle = owner.lifecycle
        check(!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            "performRestore cannot be called when owner is ${lifecycle.currentState}"
        }
        savedStateRegistry.performRestore(savedState)
    }

    fun performSave(outBundle: Bundle) {
        savedStateRegistry.performSave(outBundle)
    }

    companion object {
        @JvmStatic
        fun create(owner: SavedStateOwner): SavedStateController {
            return SavedStateController(owner)
        }
    }
}
