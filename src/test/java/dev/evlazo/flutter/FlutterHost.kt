package dev.evlazo.flutter

import android.app.Activity
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.nio.channels.SocketChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.Shadows.shadowOf

/**
 * Does the Flutter host's part for the plugin: the engine's messenger, the activity and its results,
 * and Android's delivery of each service start that the plugin asks for.
 */
class FlutterHost {
    val app = RuntimeEnvironment.getApplication()
    val messenger = BinaryMessenger()
    val plugin = EvlazoFlutterPlugin()
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val activityBinding = ActivityPluginBinding(activity)
    var service: ServiceController<EvlazoFlutterVpnService>? = null
    private var startId = 0

    init {
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, messenger))
    }

    fun attachActivity() = plugin.onAttachedToActivity(activityBinding)

    /** Sends a call from the Dart side; with [wait], Android runs until the call is answered. */
    fun call(method: String, arguments: Any? = null, wait: Boolean = true): Reply {
        val reply = Reply()
        messenger.send("dev.evlazo.flutter/evlazo", MethodCall(method, arguments), reply)
        if (wait) runUntil { reply.answered }
        return reply
    }

    fun runUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (true) {
            deliverServiceStarts()
            shadowOf(Looper.getMainLooper()).idle()
            if (done() || System.currentTimeMillis() > deadline) return
            Thread.sleep(10)
        }
    }

    /** Starts the service as Android does: one instance, destroyed once it stopped itself. */
    private fun deliverServiceStarts() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val controller =
                service ?: Robolectric.buildService(EvlazoFlutterVpnService::class.java, intent).create()
            service = controller
            controller.withIntent(intent).startCommand(0, ++startId)
            if (shadowOf(controller.get()).isStoppedBySelf) {
                controller.destroy()
                service = null
            }
        }
    }

    /** An outbound socket of this process and its descriptor, as the native core opens one. */
    fun openSocket(): SocketFd {
        val channel = SocketChannel.open()
        val fdVal = channel.javaClass.getDeclaredField("fdVal").apply { isAccessible = true }
        return SocketFd(fdVal.getInt(channel), channel)
    }

    data class SocketFd(val fd: Int, val channel: SocketChannel) : java.io.Closeable {
        override fun close() = channel.close()
    }

    /** The user's answer on the consent screen that the plugin opened. */
    fun answerConsent(granted: Boolean) {
        val request = shadowOf(activity).nextStartedActivityForResult
        if (granted) ShadowVpnService.setPrepareResult(null)
        val resultCode = if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED
        activityBinding.onActivityResult(request.requestCode, resultCode, null)
    }

    class Reply : MethodChannel.Result {
        var answered = false
        var value: Any? = null
        var errorCode: String? = null

        override fun success(result: Any?) {
            value = result
            answered = true
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            this.errorCode = errorCode
            value = errorMessage
            answered = true
        }

        override fun notImplemented() {
            errorCode = "notImplemented"
            answered = true
        }

        override fun toString() = if (errorCode != null) "error $errorCode: $value" else "$value"
    }
}
