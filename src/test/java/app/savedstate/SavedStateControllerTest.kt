/*
 * Tests SavedStateController with a hand-made owner. State saved through a registered provider
 * comes back after a restore into a new owner. Restoring after start or attaching after create
 * throws, and setViewTreeOwner stores and clears the owner as a view tag.
 */
package app.savedstate

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import app.android.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SavedStateControllerTest {
    // the host's part: LifecycleRegistry (lifecycle-runtime) is not on the class path
    private class TestLifecycle : Lifecycle() {
        /**
         * Settable, so a test can move the owner through states. Observers are ignored, so nothing
         * is notified.
         */
        override var currentState = State.INITIALIZED
        override fun addObserver(observer: LifecycleObserver) {}
        override fun removeObserver(observer: LifecycleObserver) {}
    }

    private class Owner(state: Lifecycle.State = Lifecycle.State.INITIALIZED) : SavedStateOwner {
        /**
         * Declared before controller, so the lifecycle exists when create(this) runs during
         * construction.
         */
        override val lifecycle = TestLifecycle().also { it.currentState = state }
        val controller = SavedStateController.create(this)
        override val savedStateRegistry get() = controller.savedStateRegistry
    }

    @Test
    fun savesAndRestoresBeforeStart() {
        val first = Owner()
        first.controller.performAttach()
        first.savedStateRegistry.registerSavedStateProvider("k") { Bundle().apply { putInt("v", 7) } }
        // performSave copies every registered provider's bundle into this one.
        val saved = Bundle().also { first.controller.performSave(it) }

        val second = Owner()
        // A fresh owner, still INITIALIZED, accepts the restore.
        second.controller.performRestore(saved)
        assertEquals(7, second.savedStateRegistry.consumeRestoredStateForKey("k")!!.getInt("v"))

        val started = Owner().apply { controller.performAttach(); lifecycle.currentState = Lifecycle.State.STARTED }
        assertThrows(IllegalStateException::class.java) { started.controller.performRestore(saved) }
        // This owner starts at CREATED, and attaching then throws.
        assertThrows(IllegalStateException::class.java) { Owner(Lifecycle.State.CREATED).controller.performAttach() }
    }

    @Test
    fun viewTreeOwnerTagsView() {
        val view = View(RuntimeEnvironment.getApplication())
        val owner = Owner()
        view.setViewTreeOwner(owner)
        // The owner is stored as a tag under R.id.saved_state_owner; passing null clears it.
        assertSame(owner, view.getTag(R.id.saved_state_owner))
        view.setViewTreeOwner(null)
        assertNull(view.getTag(R.id.saved_state_owner))
    }
}
