/*
 * Holds, for the whole process, the VPN status and the JSON text blocks that other code writes and
 * the plugin reads for its status and snapshot calls. The mark methods move the state through
 * starting, platform_ready, running, failed and stopped by rewriting statusJson and the running
 * flag. markRunning reuses the tun values stored by markPlatformReady, so calling it first reports
 * fd -1 and MTU 0. Each field is published on its own, with no lock spanning a group of writes.
 */
package dev.evlazo.flutter

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

object EvlazoFlutterVpnState {
    @Volatile
    var statusJson: String = "{}"

    @Volatile
    var statsJson: String = "{}"

    @Volatile
    var packetRuntimeJson: String = "{}"

    @Volatile
    var localProxyJson: String = "{}"

    @Volatile
    var eventsJson: String = "[]"

    @Volatile
    var logsJson: String = "[]"

    @Volatile
    var lastError: String? = null

    @Volatile
    var tunFd: Int = -1

    @Volatile
    var tunMtu: Int = 0

    @Volatile
    var tunEnabled: Boolean = false

    val running = AtomicBoolean(false)
    /**
     * This counter is reset only by markStopped.
     */
    val protectedSockets = AtomicLong(0)

    fun markStarting() {
        lastError = null
        statusJson = """{"state":"starting"}"""
        running.set(false)
    }

    fun markPlatformReady(fd: Int, mtu: Int, enabled: Boolean) {
        lastError = null
        tunFd = fd
        tunMtu = mtu
        tunEnabled = enabled
        // running stays false until markRunning, even though the tun interface already exists.
        running.set(false)
        statusJson = """{"state":"platform_ready","tun_enabled":$enabled,"tun_fd":$fd,"mtu":$mtu}"""
    }

    fun markRunning() {
        lastError = null
        running.set(true)
        statusJson = """{"state":"running","tun_enabled":$tunEnabled,"tun_fd":$tunFd,"mtu":$tunMtu}"""
    }

    fun markError(message: String?) {
        // A null message keeps lastError null but appears as an empty string in statusJson.
        lastError = message
        running.set(false)
        // For example, the message bad "x" becomes "bad \"x\"" in the status text.
        statusJson = """{"state":"failed","error":${jsonString(message ?: "")}}"""
    }

    fun markStopped() {
        // markStopped clears everything except lastError, so a failure message outlives the stop.
        running.set(false)
        statusJson = """{"state":"stopped"}"""
        statsJson = "{}"
        packetRuntimeJson = "{}"
        localProxyJson = "{}"
        eventsJson = "[]"
        logsJson = "[]"
        tunFd = -1
        tunMtu = 0
        tunEnabled = false
        protectedSockets.set(0)
    }

    fun snapshot(): Map<String, Any?> {
        return mapOf(
            "running" to running.get(),
            "status" to statusJson,
            "stats" to statsJson,
            "packetRuntime" to packetRuntimeJson,
            "localProxy" to localProxyJson,
            "events" to eventsJson,
            "logs" to logsJson,
            "lastError" to lastError,
            "tunEnabled" to tunEnabled,
            "tunFd" to tunFd,
            "tunMtu" to tunMtu,
            "protectedSockets" to protectedSockets.get(),
            "platformStats" to platformStats(),
        )
    }

    /**
     * The tun counters are read from the file system again on every snapshot call.
     */
    private fun platformStats(): Map<String, Any?> {
        val rxBytes = readTunStat("rx_bytes")
        val txBytes = readTunStat("tx_bytes")
        return mapOf(
            "counters" to mapOf(
                "mobile.bytes_up" to txBytes,
                "mobile.bytes_down" to rxBytes,
            ),
        )
    }

    // Reads a kernel counter of the tun0 interface; any read or parse failure counts as zero.
    private fun readTunStat(name: String): Long {
        // Zero is also returned after markStopped, because that sets tunFd to -1.
        if (!tunEnabled || tunFd < 0) return 0
        return runCatching {
            File("/sys/class/net/tun0/statistics/$name").readText().trim().toLong()
        }.getOrDefault(0)
    }

    /**
     * Only backslash, double quote, newline, carriage return and tab are escaped, and the result
     * is wrapped in quotes.
     */
    private fun jsonString(value: String): String {
        val escaped = buildString {
            for (char in value) {
                when (char) {
                    '\\' -> append("\\\\")
                    '"' -> append("\\\"")
                    '\n' -> append("\\n")
                    '\r' -> append("\\r")
                    '\t' -> append("\\t")
                    else -> append(char)
                }
            }
        }
        return "\"$escaped\""
    }
}
