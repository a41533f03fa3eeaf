/*
 * Renders a full-screen quad whose shader maps positions through a projection and texture
 * coordinates through a SurfaceTexture transform. A drawer compiles its program when constructed
 * and deletes it in release, so both must happen with the same GL context current. readBitmap
 * builds a temporary drawer to render into an offscreen texture and reads the pixels back.
 */
package app.camera.render

import android.graphics.Bitmap
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.Matrix
import app.gl.GlUtils
import java.nio.ByteBuffer

/**
 * Draws an external (OES) texture, as a camera SurfaceTexture fills it, through its texture
 * transform and a projection into the bound surface or framebuffer. Needs a current GL context.
 */
class TextureDrawer {
    /**
     * The program is compiled here, so constructing a drawer needs a current GL context;
     * CameraRenderer therefore makes it in onSurfaceCreated.
     */
    private val program = GlUtils.createProgram(VERTEX_SHADER, FRAGMENT_SHADER)
    private val aPosition = GLES20.glGetAttribLocation(program, "aPosition")
    private val aTexCoord = GLES20.glGetAttribLocation(program, "aTexCoord")
    private val uProjection = GLES20.glGetUniformLocation(program, "uProjection")
    private val uTransform = GLES20.glGetUniformLocation(program, "uTransform")

    fun draw(texture: Int, transform: FloatArray?, projection: FloatArray) {
        GLES20.glUseProgram(program)
        // The sampler uniform is never set, so it stays at its default of unit 0, which is the
        // unit bound here.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture)
        GLES20.glUniformMatrix4fv(uProjection, 1, false, projection, 0)
        GLES20.glUniformMatrix4fv(uTransform, 1, false, transform ?: GlUtils.identityMatrix, 0)
        GLES20.glEnableVertexAttribArray(aPosition)
        // A stride of 8 means two 4-byte floats per vertex.
        GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, 8, VERTICES)
        GLES20.glEnableVertexAttribArray(aTexCoord)
        GLES20.glVertexAttribPointer(aTexCoord, 2, GLES20.GL_FLOAT, false, 8, TEX_COORDS)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(aPosition)
        GLES20.glDisableVertexAttribArray(aTexCoord)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0)
    }

    fun release() = GLES20.glDeleteProgram(program)

    fun interface DrawCallback { fun onBitmap(bitmap: Bitmap) }

    companion object {
        private const val VERTEX_SHADER = """
            uniform mat4 uProjection;
            uniform mat4 uTransform;
            attribute vec4 aPosition;
            attribute vec4 aTexCoord;
            varying vec2 vTexCoord;
            void main() {
                gl_Position = uProjection * aPosition;
                vTexCoord = (uTransform * aTexCoord).xy;
            }"""
        private const val FRAGMENT_SHADER = """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            uniform samplerExternalOES uTexture;
            varying vec2 vTexCoord;
            void main() {
                gl_FragColor = texture2D(uTexture, vTexCoord);
            }"""
        /**
         * The corners are in strip order: bottom-left, bottom-right, top-left, top-right.
         * TEX_COORDS gives each the matching 0..1 corner, so the texture covers the whole quad.
         */
        private val VERTICES = GlUtils.floatBuffer(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
        private val TEX_COORDS = GlUtils.floatBuffer(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f)

        /**
         * Draws [texture] into a [width]×[height] offscreen framebuffer, reads that back into a
         * Bitmap and hands it to [callback] on the calling (GL) thread; [mirror] flips it left to right.
         */
        fun readBitmap(texture: Int, transform: FloatArray?, projection: FloatArray, width: Int, height: Int, callback: DrawCallback, mirror: Boolean) {
            // ids[0] receives the colour texture and ids[1] the framebuffer.
            val ids = IntArray(2)
            GLES20.glGenTextures(1, ids, 0)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0])
            // Null data only allocates storage; the draw below fills it.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null)
            GLES20.glGenFramebuffers(1, ids, 1)
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, ids[1])
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, ids[0], 0)
            GLES20.glViewport(0, 0, width, height)
            // glReadPixels gives the bottom row first, so the frame is drawn upside down.
            val flipped = projection.copyOf().also { Matrix.scaleM(it, 0, if (mirror) -1f else 1f, -1f, 1f) }
            val drawer = TextureDrawer()
            drawer.draw(texture, transform, flipped)
            // Four bytes per RGBA pixel, so 720×1280 needs 3 686 400 bytes.
            val pixels = ByteBuffer.allocateDirect(width * height * 4)
            GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels)
            // The temporary drawer's program is made and deleted on every call.
            drawer.release()
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
            GLES20.glDeleteFramebuffers(1, ids, 1)
            GLES20.glDeleteTextures(1, ids, 0)
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            bitmap.copyPixelsFromBuffer(pixels)
            // The callback runs before this returns, on the same thread. The viewport is left at
            // width×height for the caller to reset.
            callback.onBitmap(bitmap)
        }
    }
}
