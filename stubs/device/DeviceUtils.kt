// Stand-in for the beauty engine's licence certificate: it can't be had and no key is made, so
// fetching it always refuses.
package device

object DeviceUtils {
    fun getCertData(mode: Int): ByteArray = throw RuntimeException("no certificate")
}
