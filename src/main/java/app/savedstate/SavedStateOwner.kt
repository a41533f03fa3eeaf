/*
 * Combines lifecycle access and saved state registry access in one type for SavedStateController.
 */
package app.savedstate

import androidx.lifecycle.LifecycleOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryOwner

interface SavedStateOwner : LifecycleOwner, SavedStateRegistryOwner {
    override val savedStateRegistry: SavedStateRegistry
}
