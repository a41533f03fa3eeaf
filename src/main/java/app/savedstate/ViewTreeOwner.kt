/*
 * Stores a SavedStateOwner on a view as a tag; passing null clears it.
 */
package app.savedstate

import android.view.View

@JvmName("set")
fun View.setViewTreeOwner(owner: SavedStateOwner?) {
    setTag(TagIds.savedStateOwner, owner)
}
