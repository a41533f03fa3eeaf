/*
 * Stateless GL helpers: choosing a GLES version, building native float buffers, compiling and
 * linking a shader program, and creating an external texture. createProgram and createOesTexture
 * need a current GL context.
 */
package app.gl

import android.app.ActivityManager
import android.content.Context
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.Matrix
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/** GL helpers shared by the camera renderer, the texture drawer and the video encoder. */
object GlUtils {
    /** The GLES major version to ask for: 3 where the device supports it, else 2. */
    fun glEsVersion(context: Context): Int {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return if (am.deviceConfigurationInfo.reqGlEsVersion >= 0x30000) 3 else 2
    }

    /**
     * This is one shared array. TextureDrawer only reads it as its fallback transform, and writing
     * to it would change every such draw.
     */
    val identityMatrix = FloatArray(16).also { Matrix.setIdentityM(it, 0) }

    /**
     * GL reads direct buffers in native byte order. The position is reset to 0 because put leaves
     * it at the end; eight floats take 32 bytes.
     */
    fun floatBuffer(vararg values: Float): FloatBuffer =
        ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(values).apply { position(0) }

    fun createProgram(vertexSource: String, fragmentSource: String): Int {
        val program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, vertexSource))
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource))
        // The returned id is the linked program, with both shader objects left attached to it.
        GLES20.glLinkProgram(program)
        return program
    }

    private fun loadShader(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        return shader
    }

    /** A new external (OES) texture, the kind a camera SurfaceTexture fills. */
    fun createOesTexture(): Int {
        val ids = IntArray(1)
        GLES20.glGenTextures(1, ids, 0)
        // The texture is bound so the parameter calls apply to it, and it stays bound after
        // return. Clamp-to-edge wrapping is what external textures accept.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, ids[0])
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        return ids[0]
    }
}
