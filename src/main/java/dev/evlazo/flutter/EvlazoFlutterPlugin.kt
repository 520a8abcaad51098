/*
 * Connects a Flutter method channel to an Android VPN service. Calls that start, stop or mark the
 * tunnel running become Intents with an action for EvlazoFlutterVpnService; status and snapshot
 * calls read EvlazoFlutterVpnState directly. Establishing first asks VpnService.prepare whether
 * user consent is still needed. If it is and an Activity is attached, the caller's Result and tun
 * options wait in two fields until onActivityResult receives the consent dialog's answer. Start
 * requests pass their Result to EvlazoFlutterVpnStartCoordinator, so the service, not this class,
 * replies to the Dart caller.
 */
package dev.evlazo.flutter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

class EvlazoFlutterPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, PluginRegistry.ActivityResultListener {
    private var activity: Activity? = null
    private lateinit var channel: MethodChannel
    private lateinit var appContext: Context
    /**
     * Non-null only while a consent dialog started by establishVpn awaits its answer; it also
     * blocks a second establish call during that time.
     */
    private var pendingEstablishResult: MethodChannel.Result? = null
    /**
     * Options saved with the pending result and used only if consent is granted.
     */
    private var pendingTunOptionsJson: String? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        appContext = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, CHANNEL)
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "prepareVpn" -> result.success(prepareState())
            "establishVpn" -> establishVpn(call, result)
            "stopVpn" -> {
                stopVpnService()
                // The reply only confirms that the stop intent was sent, not that the service has
                // already stopped.
                result.success(mapOf("ok" to true, "stopped" to true))
            }
            "status" -> result.success(EvlazoFlutterVpnState.statusJson)
            "snapshot" -> result.success(EvlazoFlutterVpnState.snapshot())
            "markRunning" -> {
                markRunning()
                result.success(mapOf("ok" to true))
            }
            "registerSocketProtector" -> registerSocketProtector(call, result)
            else -> result.notImplemented()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Other request codes return false so that other listeners on the same Activity can handle
        // them.
        if (requestCode != REQUEST_VPN_PERMISSION) return false
        // The code is ours, so the event counts as handled even when nothing is waiting for it.
        val result = pendingEstablishResult ?: return true
        val tunOptions = pendingTunOptionsJson
        // Both fields are cleared before replying, so a later establish call is accepted whatever
        // the outcome.
        pendingEstablishResult = null
        pendingTunOptionsJson = null
        // A denied dialog and missing saved options both produce the same permission error.
        if (resultCode == Activity.RESULT_OK && tunOptions != null) {
            startVpnService(tunOptions, result)
        } else {
            result.error("VPN_PERMISSION_DENIED", "Android VPN permission was denied.", null)
        }
        return true
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // A pending consent request survives a configuration change, unlike in
        // onDetachedFromActivity.
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivity() {
        activity = null
        // The consent dialog's result can no longer arrive, so the waiting establish call is
        // answered now and later ones are accepted again.
        pendingEstablishResult?.error("NO_ACTIVITY", "VPN permission requires a foreground Activity.", null)
        pendingEstablishResult = null
        pendingTunOptionsJson = null
    }

    private fun prepareState(): String {
        val currentActivity = activity ?: return "unsupported"
        // prepare returns null once consent is already held; without an attached Activity the
        // answer is "unsupported".
        return if (VpnService.prepare(currentActivity) == null) "granted" else "needs_user_consent"
    }

    private fun establishVpn(call: MethodCall, result: MethodChannel.Result) {
        if (pendingEstablishResult != null) {
            result.error("VPN_PERMISSION_PENDING", "A VPN permission request is already pending.", null)
            return
        }
        val tunOptionsJson = call.argument<String>("tunOptionsJson")
            ?: throw IllegalArgumentException("tunOptionsJson is required")
        // The application context still lets prepare report whether consent exists when no
        // Activity is attached.
        val context = activity ?: appContext
        val intent = VpnService.prepare(context)
        // There are three outcomes: consent is needed and an Activity exists, so the dialog opens;
        // consent is needed with no Activity, so NO_ACTIVITY is returned; or consent is already
        // held, so the service starts at once.
        if (intent != null && activity != null) {
            pendingEstablishResult = result
            pendingTunOptionsJson = tunOptionsJson
            activity?.startActivityForResult(intent, REQUEST_VPN_PERMISSION)
            return
        }
        if (intent != null) {
            result.error("NO_ACTIVITY", "VPN permission requires a foreground Activity.", null)
            return
        }
        startVpnService(tunOptionsJson, result)
    }

    private fun registerSocketProtector(call: MethodCall, result: MethodChannel.Result) {
        val tunOptionsJson = call.argument<String>("tunOptionsJson")
            ?: throw IllegalArgumentException("tunOptionsJson is required")
        // This uses the same start path as establishing but with the protector action, and no
        // consent check runs first.
        startVpnService(tunOptionsJson, result, EvlazoFlutterVpnService.ACTION_REGISTER_PROTECTOR)
    }

    private fun startVpnService(
        tunOptionsJson: String,
        result: MethodChannel.Result,
        action: String = EvlazoFlutterVpnService.ACTION_ESTABLISH,
    ) {
        // The request id lets the service answer this call once it has started.
        val requestId = EvlazoFlutterVpnStartCoordinator.register(result)
        // The service gets the raw JSON and the request id, which it uses to answer through the
        // coordinator.
        val intent = Intent(appContext, EvlazoFlutterVpnService::class.java)
            .setAction(action)
            .putExtra(EvlazoFlutterVpnService.EXTRA_REQUEST_ID, requestId)
            .putExtra(EvlazoFlutterVpnService.EXTRA_TUN_OPTIONS_JSON, tunOptionsJson)
        // From Android O, startForegroundService is used, and the started service must then call
        // startForeground within the system's time limit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            appContext.startForegroundService(intent)
        } else {
            appContext.startService(intent)
        }
    }

    private fun stopVpnService() {
        val intent = Intent(appContext, EvlazoFlutterVpnService::class.java)
            .setAction(EvlazoFlutterVpnService.ACTION_STOP)
        // A stop request is also delivered as a service start carrying a stop action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            appContext.startForegroundService(intent)
        } else {
            appContext.startService(intent)
        }
    }

    private fun markRunning() {
        val intent = Intent(appContext, EvlazoFlutterVpnService::class.java)
            .setAction(EvlazoFlutterVpnService.ACTION_MARK_RUNNING)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            appContext.startForegroundService(intent)
        } else {
            appContext.startService(intent)
        }
    }

    private companion object {
        const val CHANNEL = "dev.evlazo.flutter/evlazo"
        /**
         * onActivityResult matches this code to recognise the consent dialog's answer.
         */
        const val REQUEST_VPN_PERMISSION = 20312
    }
}
