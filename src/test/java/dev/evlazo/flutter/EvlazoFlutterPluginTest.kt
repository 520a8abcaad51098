package dev.evlazo.flutter

import android.app.Notification
import android.app.NotificationManager
import dev.evlazo.flutter.device.ShadowVpnBuilder
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class EvlazoFlutterPluginTest {
    private lateinit var host: FlutterHost

    @Before
    fun setUp() {
        EvlazoFlutterVpnState.markStopped()
        EvlazoFlutterVpnState.lastError = null
        host = FlutterHost()
    }

    @After
    fun tearDown() {
        host.service?.destroy()
    }

    private fun options(json: String = OPTIONS) = mapOf("tunOptionsJson" to json)

    @Suppress("UNCHECKED_CAST")
    private fun FlutterHost.Reply.map() = value as Map<String, Any?>

    private fun status() = JSONObject(EvlazoFlutterVpnState.statusJson)

    private fun notificationText(): String? =
        shadowOf(host.app.getSystemService(NotificationManager::class.java)).getNotification(17001)
            ?.extras?.getString(Notification.EXTRA_TEXT)

    private fun establishWithConsent(json: String = OPTIONS): FlutterHost.Reply {
        ShadowVpnService.setPrepareResult(null)
        host.attachActivity()
        return host.call("establishVpn", options(json))
    }

    @Test
    fun prepareVpnReportsConsentState() {
        assertEquals("unsupported", host.call("prepareVpn").value)
        host.attachActivity()
        assertEquals("needs_user_consent", host.call("prepareVpn").value)
        ShadowVpnService.setPrepareResult(null)
        assertEquals("granted", host.call("prepareVpn").value)
    }

    @Test
    fun establishVpnWithConsentBuildsTunFromOptions() {
        val reply = establishWithConsent().map()
        assertEquals(true, reply["ok"])
        assertEquals(true, reply["tunEnabled"])
        assertEquals(1400, reply["mtu"])
        assertTrue(reply["tunFd"] as Int >= 0)
        assertEquals("platform_ready", status().getString("state"))
        val tun = ShadowVpnBuilder.lastEstablished()
        assertEquals(listOf("172.19.0.1/30", "fdfe:dcba:9876::1/126"), tun.addresses)
        assertEquals(listOf("0.0.0.0/0", "::/0"), tun.routes)
        assertEquals(listOf("172.19.0.2"), tun.dnsServers)
        assertEquals("TUN ready", notificationText())
    }

    @Test
    fun establishVpnWaitsForTheConsentScreen() {
        host.attachActivity()
        val first = host.call("establishVpn", options(), wait = false)
        assertEquals("VPN_PERMISSION_PENDING", host.call("establishVpn", options()).errorCode)
        host.answerConsent(granted = false)
        assertEquals("VPN_PERMISSION_DENIED", first.errorCode)

        val second = host.call("establishVpn", options(), wait = false)
        host.answerConsent(granted = true)
        host.runUntil { second.answered }
        assertEquals(true, second.map()["tunEnabled"])
    }

    @Test
    fun establishVpnNeedingConsentWithoutActivityFails() {
        assertEquals("NO_ACTIVITY", host.call("establishVpn", options()).errorCode)
    }

    @Test
    fun establishVpnFailureLeavesStateFailed() {
        val reply = establishWithConsent("not json")
        assertEquals("VPN_ESTABLISH_FAILED", reply.errorCode)
        assertEquals("failed", status().getString("state"))
        assertTrue(notificationText()!!.startsWith("Failed: "))
    }

    @Test
    fun disabledTunRegistersTheProtectorOnly() {
        val reply = establishWithConsent("""{"enabled":false,"mtu":1280}""").map()
        assertEquals(false, reply["tunEnabled"])
        assertEquals(-1, reply["tunFd"])
        assertEquals(true, reply["socketProtector"])
        assertEquals("Proxy runtime ready", notificationText())
    }

    @Test
    fun registerSocketProtectorAnswersWithoutTun() {
        val reply = host.call("registerSocketProtector", options()).map()
        assertEquals(mapOf("ok" to true, "tunEnabled" to false, "tunFd" to -1, "mtu" to 1400, "socketProtector" to true), reply)
        assertEquals(false, status().getBoolean("tun_enabled"))
    }

    @Test
    fun markRunningStatusAndSnapshotReportTheTun() {
        val fd = establishWithConsent().map()["tunFd"]
        assertEquals(mapOf("ok" to true), host.call("markRunning").value)
        val status = JSONObject(host.call("status").value as String)
        assertEquals("running", status.getString("state"))
        assertEquals(fd, status.getInt("tun_fd"))
        assertEquals(1400, status.getInt("mtu"))
        val snapshot = host.call("snapshot").map()
        assertEquals(true, snapshot["running"])
        assertEquals(fd, snapshot["tunFd"])
        @Suppress("UNCHECKED_CAST")
        val counters = (snapshot["platformStats"] as Map<String, Map<String, Long>>)["counters"]!!
        assertEquals(setOf("mobile.bytes_up", "mobile.bytes_down"), counters.keys)
        assertEquals("Running", notificationText())
    }

    @Test
    fun stopVpnTearsDownAndStopsTheService() {
        establishWithConsent()
        assertEquals(mapOf("ok" to true, "stopped" to true), host.call("stopVpn").value)
        assertEquals("stopped", status().getString("state"))
        assertEquals(-1, EvlazoFlutterVpnState.tunFd)
        assertNull(notificationText())
        assertNull(host.service)
        assertFalse(EvlazoAndroidNative.protectSocket(0))
    }

    @Test
    fun socketProtectionFailsOnlyWhileTunIsUp() {
        establishWithConsent()
        host.openSocket().use { socket -> assertTrue(EvlazoAndroidNative.protectSocket(socket.fd)) }
        assertEquals(1L, EvlazoFlutterVpnState.protectedSockets.get())
        assertFalse(EvlazoAndroidNative.protectSocket(UNUSED_FD))

        host.call("registerSocketProtector", options())
        assertTrue(EvlazoAndroidNative.protectSocket(UNUSED_FD))
    }

    @Test
    fun notificationStopActionStopsTheService() {
        establishWithConsent()
        val notification =
            shadowOf(host.app.getSystemService(NotificationManager::class.java)).getNotification(17001)
        assertEquals("Stop", notification.actions[0].title)
        notification.actions[0].actionIntent.send()
        host.runUntil { host.service == null }
        assertNull(host.service)
        assertEquals("stopped", status().getString("state"))
    }

    @Test
    fun tunOptionsRules() {
        assertEquals(1500, JSONObject("{}").toTunOptions().mtu)
        assertEquals(576, JSONObject("""{"mtu":100}""").toTunOptions().mtu)
        assertEquals(9000, JSONObject("""{"mtu":65535}""").toTunOptions().mtu)

        val options =
            JSONObject(
                """{"ipv4_addresses":["fd00::2/64"," "],"ipv6_addresses":["10.0.0.2/24","fd00::2/200"],""" +
                    """"routes":["","10.0.0.0/99","10.0.0.0/8","bad/x"],"dns_servers":[" ","1.1.1.1"],""" +
                    """"excluded_app_packages":[" ","com.example"]}""",
            ).toTunOptions()
        assertEquals(
            listOf(EvlazoFlutterVpnService.Cidr("172.19.0.1", 32), EvlazoFlutterVpnService.Cidr("fdfe:dcba:9876::1", 126)),
            options.addresses,
        )
        assertEquals(listOf(EvlazoFlutterVpnService.Cidr("10.0.0.0", 8)), options.routes)
        assertEquals(listOf("1.1.1.1"), options.dnsServers)
        assertEquals(listOf("com.example"), options.excludedAppPackages)
    }

    private companion object {
        const val OPTIONS =
            """{"enabled":true,"mtu":1400,"ipv4_addresses":["172.19.0.1/30"],""" +
                """"ipv6_addresses":["fdfe:dcba:9876::1/126"],"dns_servers":["172.19.0.2"]}"""
        const val UNUSED_FD = 1_000_000
    }
}
