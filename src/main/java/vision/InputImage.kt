/*
 * Immutable holder for an image buffer, which may be null, plus its width, height and rotation,
 * read through getters.
 */
package vision

import java.nio.ByteBuffer

/**
 * An image's bytes with their size and the degrees by which it is to be turned upright.
 */
class InputImage(val buffer: ByteBuffer?, private val width: Int, private val height: Int, private val rotationDegrees: Int) {
    fun getWidth() = width

    fun getHeight() = height

    fun getRotationDegrees() = rotationDegrees
}
