/*
 * Runs a foreground Android VpnService that either builds a TUN interface from JSON options or
 * only registers itself as the native socket protector. Each outcome is reported to a start
 * coordinator under the request id. onStartCommand dispatches on the intent action, and the
 * register and establish paths run on worker threads behind one atomic flag, so only one attempt
 * is in flight at a time. Both paths take lifecycleLock and tear down any previous TUN through
 * stopPlatformVpn. They then record state in EvlazoFlutterVpnState and refresh the ongoing
 * notification. Top-level helpers turn the JSON into TunOptions and Cidr values, applying
 * defaults, clamping and prefix checks.
 */
package dev.evlazo.flutter

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.drawable.Icon
import android.net.IpPrefix
import android.net.ProxyInfo
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import dev.evlazo.flutter.EvlazoFlutterVpnService.Cidr
import dev.evlazo.flutter.EvlazoFlutterVpnService.TunOptions
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

class EvlazoFlutterVpnService : VpnService() {
    companion object {
        /**
         * These are the intent actions handled by onStartCommand. The register and establish
         * actions also read the two extras below.
         */
        const val ACTION_REGISTER_PROTECTOR: String = "dev.evlazo.flutter.REGISTER_SOCKET_PROTECTOR"
        const val ACTION_ESTABLISH: String = "dev.evlazo.flutter.ESTABLISH_VPN"
        const val ACTION_MARK_RUNNING: String = "dev.evlazo.flutter.MARK_RUNNING"
        const val ACTION_STOP: String = "dev.evlazo.flutter.STOP_VPN"
        const val EXTRA_REQUEST_ID: String = "dev.evlazo.flutter.REQUEST_ID"
        const val EXTRA_TUN_OPTIONS_JSON: String = "dev.evlazo.flutter.TUN_OPTIONS_JSON"

        private const val TAG = "EvlazoFlutterVpn"
        /**
         * On Android O and later, createNotificationChannel deletes the channel with
         * LEGACY_CHANNEL_ID and creates this one, so notifications post to this id.
         */
        private const val CHANNEL_ID = "owlclient_vpn"
        private const val LEGACY_CHANNEL_ID = "evlazo_flutter_vpn"
        private const val NOTIFICATION_ID = 17001
    }

    /**
     * Guards tunFd and protectorRequired, which are touched by worker threads, the stop action and
     * onDestroy.
     */
    private val lifecycleLock = Any()
    /**
     * Set by compareAndSet before a worker thread starts and cleared in that thread's finally
     * block. A second register or establish request that arrives meanwhile fails at once with
     * VPN_ESTABLISH_PENDING instead of waiting.
     */
    private val establishing = AtomicBoolean(false)
    /**
     * Holds a raw descriptor owned by this service after detachFd, or -1 when there is none;
     * closeTunFd takes it back and closes it.
     */
    private var tunFd: Int = -1
    /**
     * True only between establishPlatformVpn building a TUN and the next teardown or register-only
     * call. It decides whether protectSocketFd treats a rejected protect() as failure.
     */
    private var protectorRequired: Boolean = false

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    override fun onDestroy() {
        stopPlatformVpn(updateStatusNotification = false)
        super.onDestroy()
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        // The service goes to the foreground before any action is dispatched, the stop action
        // included.
        startForeground(NOTIFICATION_ID, notification("Starting"))
        // A null intent or an unknown action does nothing more and returns START_STICKY.
        when (intent?.action) {
            ACTION_REGISTER_PROTECTOR -> registerProtectorAsync(intent)
            ACTION_ESTABLISH -> establishAsync(intent)
            ACTION_MARK_RUNNING -> {
                EvlazoFlutterVpnState.markRunning()
                updateNotification("Running")
            }
            // markStopped stays at its default of true, so the shared state is marked stopped. The
            // Stopped notification update is skipped because the notification is removed right
            // after. START_NOT_STICKY keeps the system from recreating the service.
            ACTION_STOP -> {
                stopPlatformVpn(updateStatusNotification = false)
                stopForegroundCompat()
                stopSelfResult(startId)
                return START_NOT_STICKY
            }
        }
        return START_STICKY
    }

    /**
     * Each successful protect() increments protectedSockets. When protect() fails, false is
     * returned only while protectorRequired is set; otherwise the socket is reported as usable.
     */
    fun protectSocketFd(fd: Int): Boolean {
        if (protect(fd)) {
            EvlazoFlutterVpnState.protectedSockets.incrementAndGet()
            return true
        }
        if (protectorRequired) {
            Log.w(TAG, "VpnService.protect rejected SDK outbound socket fd=$fd")
            return false
        }

        // Without an active Android TUN a rejected protect() does not fail the outbound socket.
        Log.d(TAG, "VpnService.protect skipped SDK outbound socket fd=$fd because no Android TUN is active")
        return true
    }

    /**
     * A missing request id becomes -1, and a missing options extra becomes an empty string.
     */
    private fun registerProtectorAsync(intent: Intent) {
        val requestId = intent.getLongExtra(EXTRA_REQUEST_ID, -1L)
        val optionsJson = intent.getStringExtra(EXTRA_TUN_OPTIONS_JSON).orEmpty()
        if (!establishing.compareAndSet(false, true)) {
            EvlazoFlutterVpnStartCoordinator.fail(
                requestId,
                "VPN_ESTABLISH_PENDING",
                "Android VPN establishment is already in progress.",
            )
            return
        }
        // On success the result map goes to the coordinator. On any Throwable the error is
        // recorded and shown in the notification, the request fails with SOCKET_PROTECTOR_FAILED,
        // and teardown runs with markStopped false so markStopped does not follow markError. The
        // busy flag is cleared in every case.
        Thread(
            {
                try {
                    EvlazoFlutterVpnStartCoordinator.complete(
                        requestId,
                        registerSocketProtectorOnly(optionsJson),
                    )
                } catch (error: Throwable) {
                    Log.e(TAG, "Android socket protector registration failed", error)
                    EvlazoFlutterVpnState.markError(error.message)
                    updateNotification("Failed: ${error.message ?: "unknown error"}")
                    EvlazoFlutterVpnStartCoordinator.fail(
                        requestId,
                        "SOCKET_PROTECTOR_FAILED",
                        error.message ?: "Android socket protector registration failed.",
                    )
                    stopPlatformVpn(markStopped = false)
                } finally {
                    establishing.set(false)
                }
            },
            "evlazo-flutter-protector-register",
        ).start()
    }

    /**
     * Uses the same guard and thread pattern as registerProtectorAsync, but runs
     * establishPlatformVpn and fails with VPN_ESTABLISH_FAILED.
     */
    private fun establishAsync(intent: Intent) {
        val requestId = intent.getLongExtra(EXTRA_REQUEST_ID, -1L)
        val optionsJson = intent.getStringExtra(EXTRA_TUN_OPTIONS_JSON).orEmpty()
        if (!establishing.compareAndSet(false, true)) {
            EvlazoFlutterVpnStartCoordinator.fail(
                requestId,
                "VPN_ESTABLISH_PENDING",
                "Android VPN establishment is already in progress.",
            )
            return
        }
        Thread(
            {
                try {
                    EvlazoFlutterVpnStartCoordinator.complete(
                        requestId,
                        establishPlatformVpn(optionsJson),
                    )
                } catch (error: Throwable) {
                    Log.e(TAG, "Android VPN establishment failed", error)
                    EvlazoFlutterVpnState.markError(error.message)
                    updateNotification("Failed: ${error.message ?: "unknown error"}")
                    EvlazoFlutterVpnStartCoordinator.fail(
                        requestId,
                        "VPN_ESTABLISH_FAILED",
                        error.message ?: "Android VPN establishment failed.",
                    )
                    stopPlatformVpn(markStopped = false)
                } finally {
                    establishing.set(false)
                }
            },
            "evlazo-flutter-vpn-establish",
        ).start()
    }

    /**
     * JSON parse errors are thrown inside the lock and reach the worker's catch block.
     */
    private fun registerSocketProtectorOnly(optionsJson: String): Map<String, Any?> =
        synchronized(lifecycleLock) {
            stopPlatformVpn(markStopped = false)
            registerSocketProtectorOnlyLocked(JSONObject(optionsJson).toTunOptions())
        }

    /**
     * Any earlier protector and TUN are dropped before the options are parsed, so a failed parse
     * still leaves nothing active.
     */
    private fun establishPlatformVpn(optionsJson: String): Map<String, Any?> =
        synchronized(lifecycleLock) {
            stopPlatformVpn(markStopped = false)
            val options = JSONObject(optionsJson).toTunOptions()
            // With enabled false, no TUN is built and the result matches the register-only path.
            if (!options.enabled) {
                return@synchronized registerSocketProtectorOnlyLocked(options)
            }
            // detachFd moves descriptor ownership to tunFd. protectorRequired is set before native
            // registration, so from here on a rejected protect() returns false.
            tunFd = buildVpnInterface(options, proxyPort = null).detachFd()
            protectorRequired = true
            // A nonzero native status counts as failure, and the message comes from lastError or a
            // fixed text when that is blank. The exception reaches establishAsync, whose catch
            // block calls stopPlatformVpn and closes the TUN opened just above.
            if (EvlazoAndroidNative.setSocketProtector(this) != 0) {
                throw IllegalStateException(
                    EvlazoAndroidNative.lastError().ifBlank {
                        "failed to register Android socket protector"
                    },
                )
            }
            EvlazoFlutterVpnState.markPlatformReady(tunFd, options.mtu, true)
            updateNotification("TUN ready")
            // tunFd here is the raw descriptor number the service still owns.
            mapOf(
                "ok" to true,
                "tunEnabled" to true,
                "tunFd" to tunFd,
                "mtu" to options.mtu,
            )
        }

    /**
     * Callers hold lifecycleLock. Any TUN is closed and protectorRequired cleared, so rejected
     * protect() calls are tolerated. The state is then recorded with fd -1 and TUN disabled.
     */
    private fun registerSocketProtectorOnlyLocked(options: TunOptions): Map<String, Any?> {
        closeTunFd()
        protectorRequired = false
        if (EvlazoAndroidNative.setSocketProtector(this) != 0) {
            throw IllegalStateException(
                EvlazoAndroidNative.lastError().ifBlank {
                    "failed to register Android socket protector"
                },
            )
        }
        EvlazoFlutterVpnState.markPlatformReady(-1, options.mtu, false)
        updateNotification("Proxy runtime ready")
        return mapOf(
            "ok" to true,
            "tunEnabled" to false,
            "tunFd" to -1,
            "mtu" to options.mtu,
            "socketProtector" to true,
        )
    }

    /**
     * Every teardown passes through here. Native protector clearing ignores failures. Kotlin's
     * synchronized is reentrant, so callers already holding lifecycleLock can call this.
     * updateStatusNotification only matters when markStopped is true.
     */
    private fun stopPlatformVpn(
        markStopped: Boolean = true,
        updateStatusNotification: Boolean = true,
    ) {
        synchronized(lifecycleLock) {
            runCatching {
                EvlazoAndroidNative.clearSocketProtector()
            }
            protectorRequired = false
            closeTunFd()
            if (markStopped) {
                EvlazoFlutterVpnState.markStopped()
                if (updateStatusNotification) {
                    updateNotification("Stopped")
                }
            }
        }
    }

    private fun buildVpnInterface(
        options: TunOptions,
        proxyPort: Int?,
    ): ParcelFileDescriptor {
        val builder =
            Builder()
                .setSession(appLabel())
                .setMtu(options.mtu)

        for (address in options.addresses) {
            builder.addAddress(address.address, address.prefixLength)
        }
        for (dns in options.dnsServers) {
            builder.addDnsServer(dns)
        }
        val routes =
            options.routes.ifEmpty {
                listOfNotNull(Cidr("0.0.0.0", 0), Cidr("::", 0).takeIf { options.addresses.any { it.address.contains(':') } })
            }
        for (route in routes) {
            builder.addRoute(route.address, route.prefixLength)
        }
        applyExcludedRoutes(builder, options)
        // The builder throws for packages it cannot find. Each failure is logged and skipped, so
        // one bad name does not abort the interface.
        for (packageName in options.includedAppPackages) {
            runCatching {
                builder.addAllowedApplication(packageName)
            }.onFailure { error ->
                Log.w(TAG, "Failed to include VPN app package $packageName", error)
            }
        }
        // Without an allowlist, this app's own package joins the disallowed set and a Set removes
        // duplicates, so the service's own traffic stays outside the TUN.
        val excludedPackages =
            if (options.includedAppPackages.isEmpty()) {
                (options.excludedAppPackages + packageName).toSet()
            } else {
                options.excludedAppPackages
            }
        for (packageName in excludedPackages) {
            runCatching {
                builder.addDisallowedApplication(packageName)
            }.onFailure { error ->
                Log.w(TAG, "Failed to exclude VPN app package $packageName", error)
            }
        }
        // Both settings require Android Q (API 29).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && options.strictRoute) {
            builder.setMetered(false)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && proxyPort != null) {
            builder.setHttpProxy(
                ProxyInfo.buildDirectProxy("127.0.0.1", proxyPort),
            )
        }
        // A null from establish becomes an exception, which the worker's catch block turns into a
        // failed request.
        return builder.establish()
            ?: throw IllegalStateException(
                "VpnService.Builder.establish returned null; VPN permission may be missing",
            )
    }

    private fun applyExcludedRoutes(
        builder: Builder,
        options: TunOptions,
    ) {
        if (options.excludedRoutes.isEmpty()) {
            return
        }
        // Builder.excludeRoute with IpPrefix exists only from Android 13 (API 33), so older
        // versions ignore exclusions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Log.w(TAG, "Ignoring excluded_routes before Android 13")
            return
        }
        // Each address is resolved with InetAddress.getByName, and a failing entry is logged and
        // skipped without affecting the others.
        for (route in options.excludedRoutes) {
            runCatching {
                builder.excludeRoute(
                    IpPrefix(
                        InetAddress.getByName(route.address),
                        route.prefixLength,
                    ),
                )
            }.onFailure { error ->
                Log.w(TAG, "Failed to exclude route $route", error)
            }
        }
    }

    /**
     * Falls back to the package name when the label is null or blank.
     */
    private fun appLabel(): String =
        applicationInfo.loadLabel(packageManager)?.toString()?.takeIf { it.isNotBlank() } ?: packageName

    private fun notification(status: String): Notification {
        val iconResId = appIconResId()
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds.
        // Tapping it delivers ACTION_STOP to this service.
        val stopIntent =
            PendingIntent.getService(
                this,
                0,
                Intent(this, EvlazoFlutterVpnService::class.java).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        // The channel-aware constructor exists only from Android O.
        val builder =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder(this, CHANNEL_ID)
            } else {
                Notification.Builder(this)
            }
        builder
            .setSmallIcon(iconResId)
            .setContentTitle(appLabel())
            .setContentText(status)
            .setOngoing(true)
        // Icon-based APIs need API 23 (M), so older devices get no large icon and no Stop action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.setLargeIcon(Icon.createWithResource(this, iconResId))
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.addAction(
                Notification.Action.Builder(
                    Icon.createWithResource(
                        this,
                        android.R.drawable.ic_menu_close_clear_cancel,
                    ),
                    "Stop",
                    stopIntent,
                ).build(),
            )
        }
        return builder.build()
    }

    private fun appIconResId(): Int {
        val appIconResId = applicationInfo.icon
        // An icon id of 0 means the app declares no icon, so the system default icon is used.
        return appIconResId.takeIf { it != 0 } ?: android.R.drawable.sym_def_app_icon
    }

    /**
     * Reusing NOTIFICATION_ID replaces the foreground notification in place rather than adding
     * another.
     */
    private fun updateNotification(status: String) {
        val manager = getSystemService(NotificationManager::class.java)
        manager.notify(NOTIFICATION_ID, notification(status))
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        val manager = getSystemService(NotificationManager::class.java)
        manager.deleteNotificationChannel(LEGACY_CHANNEL_ID)
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                appLabel(),
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
    }

    /**
     * Failures are ignored because the service stops right after.
     */
    private fun stopForegroundCompat() {
        runCatching {
            stopForeground(STOP_FOREGROUND_REMOVE)
        }
    }

    /**
     * The field is reset before closing, so repeated calls close the descriptor at most once.
     * adoptFd takes back ownership so that close() releases it.
     */
    private fun closeTunFd() {
        val fd = tunFd
        tunFd = -1
        if (fd >= 0) {
            runCatching {
                ParcelFileDescriptor.adoptFd(fd).close()
            }.onFailure { error ->
                Log.w(TAG, "Failed to close Android TUN fd=$fd", error)
            }
        }
    }

    /**
     * Built by toTunOptions. enabled false selects the register-only path instead of building a
     * TUN.
     */
    data class TunOptions(
        val enabled: Boolean,
        val mtu: Int,
        val addresses: List<Cidr>,
        val dnsServers: List<String>,
        val routes: List<Cidr>,
        val excludedRoutes: List<Cidr>,
        val includedAppPackages: List<String>,
        val excludedAppPackages: List<String>,
        val strictRoute: Boolean,
    )

    /**
     * parseCidr checks only the prefix range. The address string is passed to the builder
     * unvalidated.
     */
    data class Cidr(
        val address: String,
        val prefixLength: Int,
    )
}

/**
 * mtu is clamped to 576..9000, so 100 becomes 576, 65535 becomes 9000, and a missing key gives
 * 1500.
 */
fun JSONObject.toTunOptions(): TunOptions {
    val mtu = optInt("mtu", 1500).coerceIn(576, 9000)
    // Parses the list under key and keeps entries matching the fallback's family, decided by
    // whether the address has a colon. If nothing survives, the fallback is used.
    fun addresses(
        key: String,
        fallback: Cidr?,
    ): List<Cidr> {
        val parsed =
            stringList(key).mapNotNull { value -> parseCidr(value) }.filter { cidr ->
                when (fallback?.address?.contains(':')) {
                    false -> !cidr.address.contains(':') || cidr.address == "::"
                    true -> cidr.address.contains(':') || cidr.address == "0.0.0.0"
                    null -> true
                }
            }
        return when {
            parsed.isNotEmpty() -> parsed
            fallback != null -> listOf(fallback)
            else -> emptyList()
        }
    }
    // The IPv4 fallback is never parsed and always uses prefix 32. The IPv6 fallback goes through
    // parseCidr, so an unparseable ipv6_address gives a null fallback, which means no filtering
    // and no default IPv6 address. strict_route defaults to true, while enabled defaults to false.
    return TunOptions(
        enabled = optBoolean("enabled", false),
        mtu = mtu,
        addresses =
            addresses(
                key = "ipv4_addresses",
                fallback = Cidr(optString("ipv4_address", "172.19.0.1"), 32),
            ) +
                addresses(
                    key = "ipv6_addresses",
                    fallback = parseCidr(optString("ipv6_address", "fdfe:dcba:9876::1/126")),
                ),
        dnsServers = stringList("dns_servers"),
        routes = stringList("routes").mapNotNull { value -> parseCidr(value) },
        excludedRoutes = stringList("excluded_routes").mapNotNull { value -> parseCidr(value) },
        includedAppPackages =
            stringList("included_app_packages")
                .filter { it.isNotBlank() },
        excludedAppPackages =
            stringList("excluded_app_packages")
                .filter { it.isNotBlank() },
        strictRoute = optBoolean("strict_route", true),
    )
}

/**
 * A missing or non-array key gives an empty list. Elements are read with optString, and blank ones
 * are dropped.
 */
private fun JSONObject.stringList(key: String): List<String> {
    val array = optJSONArray(key) ?: return emptyList()
    val values = ArrayList<String>(array.length())
    for (index in 0 until array.length()) {
        array.optString(index).takeIf { it.isNotBlank() }?.let(values::add)
    }
    return values
}

/**
 * Trims the input and splits at the first slash. A missing prefix defaults to 128 when the address
 * has a colon and to 32 otherwise. A non-integer prefix or one out of range returns null, so an
 * IPv4 entry with /33 is dropped, while an IPv6 entry without a slash gets /128.
 */
private fun parseCidr(value: String?): Cidr? {
    val normalized = value?.trim()?.takeIf { it.isNotBlank() } ?: return null
    val parts = normalized.split('/', limit = 2)
    val address = parts[0].takeIf { it.isNotBlank() } ?: return null
    val prefix =
        if (parts.size == 2) {
            parts[1].toIntOrNull() ?: return null
        } else if (address.contains(':')) {
            128
        } else {
            32
        }
    val valid =
        if (address.contains(':')) {
            prefix in 0..128
        } else {
            prefix in 0..32
        }
    return if (valid) Cidr(address, prefix) else null
}
