/* Stand-in for the native library "cpp" that BeautyPlugin loads: its native code is not here,
 * and no Kotlin code declares a native method, so an empty library loads. */
