package device
object DeviceUtils {
    fun getCertData(mode: Int): ByteArray = throw RuntimeException("no certificate")
}
