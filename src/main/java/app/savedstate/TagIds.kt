/*
 * Exposes the resource id used as the View tag key for the saved-state owner.
 */
package app.savedstate

import app.android.R

/**
 * View tag keys: View.setTag takes only application resource ids.
 */
internal object TagIds {
    val savedStateOwner = R.id.saved_state_owner
}
