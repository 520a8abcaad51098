package dev.evlazo.flutter

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * The host's part, as the Flutter engine and the app's Dart side do it, printing each reply.
 * Run: mvn test -Dtest=VpnPluginExample
 */
@RunWith(RobolectricTestRunner::class)
class VpnPluginExample {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val host = FlutterHost()
        host.attachActivity()
        val options =
            """{"enabled":true,"mtu":1400,"ipv4_addresses":["172.19.0.1/30"],"ipv6_addresses":["fdfe:dcba:9876::1/126"],""" +
                """"routes":["0.0.0.0/1","128.0.0.0/1"],"dns_servers":["172.19.0.2"]}"""
        println("prepareVpn -> ${host.call("prepareVpn")}")
        val establish = host.call("establishVpn", mapOf("tunOptionsJson" to options), wait = false)
        println("establishVpn -> waiting for consent: ${!establish.answered}")
        host.answerConsent(granted = true)
        host.runUntil { establish.answered }
        println("establishVpn -> $establish")
        println("prepareVpn -> ${host.call("prepareVpn")}")
        println("status -> ${host.call("status")}")
        println("markRunning -> ${host.call("markRunning")}")
        println("snapshot -> ${host.call("snapshot")}")
        host.openSocket().use { (fd, _) ->
            println("native core protects socket fd=$fd -> ${EvlazoAndroidNative.protectSocket(fd)}")
        }
        println("protectedSockets -> ${EvlazoFlutterVpnState.protectedSockets.get()}")
        println("registerSocketProtector -> ${host.call("registerSocketProtector", mapOf("tunOptionsJson" to options))}")
        println("stopVpn -> ${host.call("stopVpn")}")
        println("snapshot -> ${host.call("snapshot")}")
    }
}
