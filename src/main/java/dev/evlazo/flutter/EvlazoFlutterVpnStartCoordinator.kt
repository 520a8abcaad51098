/*
 * Holds each start call's Result, keyed by an increasing id, until the service reports back.
 * complete and fail remove the entry before replying, so each id is answered at most once and
 * unknown ids are ignored. Replies are posted to the main looper, the thread Flutter results are
 * delivered on.
 */
package dev.evlazo.flutter

import android.os.Handler
import android.os.Looper

import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

object EvlazoFlutterVpnStartCoordinator {
    private val nextRequestId = AtomicLong(1)
    private val pendingResults = ConcurrentHashMap<Long, MethodChannel.Result>()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun register(result: MethodChannel.Result): Long {
        val requestId = nextRequestId.getAndIncrement()
        pendingResults[requestId] = result
        return requestId
    }

    fun complete(requestId: Long, payload: Map<String, Any?>) {
        val result = pendingResults.remove(requestId) ?: return
        // complete and fail may be called from a service thread, so the reply is moved onto the
        // main thread.
        mainHandler.post {
            result.success(payload)
        }
    }

    fun fail(requestId: Long, code: String, message: String, details: Any? = null) {
        val result = pendingResults.remove(requestId) ?: return
        mainHandler.post {
            result.error(code, message, details)
        }
    }
}
