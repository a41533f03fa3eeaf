/*
 * Records video and audio into one MP4. Each EncoderBase registers with a MediaMuxerWrapper when
 * constructed, and the wrapper then prepares every encoder, starts each on its own thread and
 * stops them by clearing a flag. Each thread loops encode while recording, ends its input, drains
 * the remaining output into the muxer and releases its codec. The muxer starts writing once every
 * encoder has announced its output format, and finishes the file when the last thread counts
 * itself out.
 */
package app.media

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaRecorder
import android.opengl.EGL14
import android.opengl.EGLContext
import android.opengl.GLES20
import android.util.Log
import android.view.Surface
import app.camera.render.TextureDrawer
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/**
 * One track of a recording: a codec driven on its own thread, whose output goes into the
 * [muxer]. The encoder joins the muxer when it is made; the muxer prepares, starts and stops it.
 */
abstract class EncoderBase(private val muxer: MediaMuxerWrapper?, private val listener: EncoderListener) {
    /**
     * onRecordStart runs on the thread that calls start. onRecordStop runs on the encoder's own
     * thread, and only for the encoder that finishes the file.
     */
    interface EncoderListener {
        fun onRecordStart(encoder: EncoderBase)
        fun onRecordStop(encoder: EncoderBase?)
    }

    protected lateinit var codec: MediaCodec
    /**
     * Written by stop on the caller's thread and read by the encoder thread and by drawFrame,
     * hence volatile.
     */
    @Volatile protected var recording = false
    private var track = -1

    /**
     * This runs before subclass properties are initialized; addEncoder only stores the reference.
     */
    init {
        muxer?.addEncoder(this)
    }

    /** Makes and configures the codec. */
    internal abstract fun prepare()

    /** One turn of the encoder's thread while recording. */
    protected abstract fun encode()

    /** Tells the codec that no more input comes. */
    protected abstract fun endInput()

    protected open fun release() = codec.release()

    /**
     * The flag is set before the thread starts, so its loop sees recording and runs until stop
     * clears it.
     */
    internal open fun start() {
        codec.start()
        recording = true
        Thread(::run, javaClass.simpleName).start()
        listener.onRecordStart(this)
    }

    /**
     * Only clears the flag. The thread then finishes its current turn, ends input, drains and
     * releases on its own.
     */
    internal fun stop() {
        recording = false
    }

    private fun run() {
        try {
            while (recording) encode()
            endInput()
            // A codec that never gives out its end of stream is let go after about a second.
            for (i in 0 until 100) if (!drain()) break
        } catch (e: Exception) {
            Log.e("EncoderBase", "encoding failed", e)
        } finally {
            // This runs after a failure too, so the muxer still counts this encoder out and the
            // file can be finished.
            release()
            // The result is false when there is no muxer, so the listener is then never told.
            if (muxer?.stopTrack() == true) listener.onRecordStop(this)
        }
    }

    /** Moves what the codec has encoded into the muxer; false once the end of stream is out. */
    protected fun drain(): Boolean {
        val info = MediaCodec.BufferInfo()
        while (true) {
            val index = codec.dequeueOutputBuffer(info, TIMEOUT_US)
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) return true
            // The muxer track is added when the codec reports its output format, which comes
            // before any sample.
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) track = muxer!!.addTrack(codec.outputFormat)
            if (index < 0) continue
            // Codec-config buffers carry setup data already in the output format handed to
            // addTrack. Their size is zeroed so they are skipped but still released.
            if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) info.size = 0
            if (info.size > 0) muxer!!.writeSampleData(track, codec.getOutputBuffer(index)!!, info)
            codec.releaseOutputBuffer(index, false)
            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return false
        }
    }

    protected companion object {
        /**
         * Microseconds, as MediaCodec and the frame semaphore take them: 10 ms per wait.
         */
        const val TIMEOUT_US = 10_000L
    }
}

/**
 * H.264 video of [width]×[height], drawn by the GL thread into the codec's input surface: call
 * [setEglContext] and then [drawFrame] on the GL thread.
 */
class VideoEncoder(muxer: MediaMuxerWrapper?, listener: EncoderListener, private val width: Int, private val height: Int) : EncoderBase(muxer, listener) {
    private var inputSurface: Surface? = null
    private var eglDisplay = EGL14.EGL_NO_DISPLAY
    private var eglContext = EGL14.EGL_NO_CONTEXT
    private var eglSurface = EGL14.EGL_NO_SURFACE
    private var drawer: TextureDrawer? = null
    /**
     * Counts the frames drawn. The encoder thread waits on it, so it drains soon after each frame.
     */
    private val frames = Semaphore(0)

    override fun prepare() {
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height)
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
        // Four bits per pixel per second, so 720×1280 gives 3 686 400 bit/s.
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4)
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30)
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        // Surface input must be created after configure and before start, so prepare must run
        // before setEglContext.
        inputSurface = codec.createInputSurface()
    }

    /** Makes a recordable EGL surface on the codec's input, in a context sharing [context]'s textures. */
    fun setEglContext(context: EGLContext?) {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        EGL14.eglInitialize(eglDisplay, IntArray(2), 0, IntArray(2), 1)
        val attributes = intArrayOf(EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE)
        val configs = arrayOfNulls<android.opengl.EGLConfig>(1)
        EGL14.eglChooseConfig(eglDisplay, attributes, 0, configs, 0, 1, IntArray(1), 0)
        // Sharing with the caller's context makes its texture ids valid here; with null, nothing
        // is shared.
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], context ?: EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], inputSurface, intArrayOf(EGL14.EGL_NONE), 0)
    }

    /** Draws a frame into the recording, then makes the caller's EGL surface current again. */
    fun drawFrame(texture: Int, transform: FloatArray?, projection: FloatArray) {
        // Also skips frames before setEglContext has made a surface.
        if (!recording || eglSurface == EGL14.EGL_NO_SURFACE) return
        // The caller's display, surfaces and context are saved here and restored after the swap,
        // so the GL thread carries on drawing where it was.
        val display = EGL14.eglGetCurrentDisplay()
        val draw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW)
        val read = EGL14.eglGetCurrentSurface(EGL14.EGL_READ)
        val context = EGL14.eglGetCurrentContext()
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)
        GLES20.glViewport(0, 0, width, height)
        (drawer ?: TextureDrawer().also { drawer = it }).draw(texture, transform, projection)
        // Swapping hands the drawn frame to the codec's input surface.
        EGL14.eglSwapBuffers(eglDisplay, eglSurface)
        EGL14.eglMakeCurrent(display, draw, read, context)
        frames.release()
    }

    override fun encode() {
        // The result is ignored, so drain runs after at most 10 ms whether or not a frame came.
        frames.tryAcquire(TIMEOUT_US, TimeUnit.MICROSECONDS)
        drain()
    }

    override fun endInput() = codec.signalEndOfInputStream()

    override fun release() {
        super.release()
        // Not current on any thread by now: the GL thread draws no more frames once recording stops.
        if (eglSurface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(eglDisplay, eglSurface)
        if (eglContext != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(eglDisplay, eglContext)
        inputSurface?.release()
    }

    private companion object {
        const val EGL_RECORDABLE_ANDROID = 0x3142
    }
}

/** AAC audio from the microphone (RECORD_AUDIO permission). */
class AudioRecorder(muxer: MediaMuxerWrapper?, listener: EncoderListener) : EncoderBase(muxer, listener) {
    private lateinit var record: AudioRecord

    override fun prepare() {
        // 44 100 Hz mono AAC-LC at 64 000 bit/s.
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1)
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
        format.setInteger(MediaFormat.KEY_BIT_RATE, 64_000)
        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        val minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // The read buffer is four times the minimum the device reports.
        record = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize * 4)
        // A failed microphone setup surfaces as an exception from prepare, and so from the muxer's
        // prepare.
        if (record.state != AudioRecord.STATE_INITIALIZED) throw IOException("microphone unavailable")
    }

    override fun start() {
        // Recording starts before the encoder thread, so that thread's first read has a running
        // source.
        record.startRecording()
        super.start()
    }

    override fun encode() {
        feed(false)
        drain()
    }

    override fun endInput() {
        // Keeps draining until the codec frees an input buffer that can carry the end-of-stream
        // flag.
        while (!feed(true)) drain()
    }

    /** Queues what the microphone has (or the end of stream); false when the codec had no room. */
    private fun feed(end: Boolean): Boolean {
        val index = codec.dequeueInputBuffer(TIMEOUT_US)
        if (index < 0) return false
        val buffer: ByteBuffer = codec.getInputBuffer(index)!!
        // A negative read result becomes 0, so an empty buffer is queued and the loop goes on.
        val size = if (end) 0 else record.read(buffer, buffer.remaining()).coerceAtLeast(0)
        // Timestamps are in microseconds, taken from the monotonic nanoTime clock.
        codec.queueInputBuffer(index, 0, size, System.nanoTime() / 1000, if (end) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
        return true
    }

    override fun release() {
        // This is called from the encoder thread's finally block, after the loop has stopped
        // reading.
        record.stop()
        record.release()
        super.release()
    }

    private companion object {
        const val SAMPLE_RATE = 44_100
    }
}

/**
 * Writes the tracks of the encoders made with it into one MP4 at [path]: the file starts once every
 * encoder has its format and is finished when the last one stops.
 */
class MediaMuxerWrapper(path: String) {
    private val muxer = MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    private val encoders = mutableListOf<EncoderBase>()
    /**
     * With a video encoder and an audio encoder, the second addTrack call starts the muxer.
     * stopped counts finished encoders the same way.
     */
    private var tracks = 0
    private var stopped = 0
    private var started = false

    internal fun addEncoder(encoder: EncoderBase) {
        encoders += encoder
    }

    fun prepare() = encoders.forEach { it.prepare() }

    fun startRecording() = encoders.forEach { it.start() }

    fun stopRecording() = encoders.forEach { it.stop() }

    @Synchronized internal fun addTrack(format: MediaFormat): Int {
        val track = muxer.addTrack(format)
        if (++tracks == encoders.size) {
            muxer.start()
            started = true
        }
        return track
    }

    /** Samples that come before every track is known are dropped. */
    @Synchronized internal fun writeSampleData(track: Int, data: ByteBuffer, info: MediaCodec.BufferInfo) {
        if (started) muxer.writeSampleData(track, data, info)
    }

    /** Counts an encoder out; true when it was the last, and the file is finished. */
    @Synchronized internal fun stopTrack(): Boolean {
        // With two encoders, the first call returns false and the second finishes the file.
        if (++stopped < encoders.size) return false
        // Stopping fails on a file without samples; the recording is over all the same.
        if (started) runCatching { muxer.stop() }.onFailure { Log.e("MediaMuxerWrapper", "stop failed", it) }
        muxer.release()
        return true
    }
}
