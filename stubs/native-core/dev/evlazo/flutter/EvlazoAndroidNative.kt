// Stand-in for the native core's Android bridge (the core itself is not part of this build): it
// keeps the socket protector that the VPN service registers and asks it to protect each outbound
// socket, as the core does before connecting one.
package dev.evlazo.flutter

object EvlazoAndroidNative {
    @Volatile
    private var protector: EvlazoFlutterVpnService? = null

    @Volatile
    private var lastError: String = ""

    /** Returns 0 once the protector is registered. */
    fun setSocketProtector(service: EvlazoFlutterVpnService): Int {
        protector = service
        lastError = ""
        return 0
    }

    fun clearSocketProtector() {
        protector = null
    }

    fun lastError(): String = lastError

    /** Protects an outbound socket through the registered protector; false without one. */
    fun protectSocket(fd: Int): Boolean {
        val current = protector
        if (current == null) {
            lastError = "no socket protector registered"
            return false
        }
        return current.protectSocketFd(fd).also { protected ->
            lastError = if (protected) "" else "socket fd=$fd was not protected"
        }
    }
}
