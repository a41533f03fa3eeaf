/*
 * Holds one process-wide mutable flag, false until some caller sets it.
 */
package floatwindow

internal object ForegroundState {
    var enabled = false
}
