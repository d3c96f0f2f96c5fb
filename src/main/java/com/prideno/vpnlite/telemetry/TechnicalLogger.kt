/*
 * Sends telemetry events as JSON by HTTP POST, one request per event, from a single background
 * thread. The log overload without a Context needs init to have run first; until then events are
 * dropped with only a local warning. Each payload wraps one event with the device id, session id,
 * app version and device details. Send failures are only written to the local log and never reach
 * the caller.
 */
package com.prideno.vpnlite.telemetry

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object TechnicalLogger {

    private const val TAG = "ElyClassicLogger"
    private const val ENDPOINT = "https://telemetry.example/logs"

    /**
     * Volatile so a context set by init on one thread is seen by log calls on other threads.
     */
    @Volatile
    private var appContext: Context? = null

    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    fun log(
        eventType: String,
        severity: String = "info",
        networkType: String? = null,
        message: String = "",
        extra: Map<String, Any?> = emptyMap()
    ) {
        // Read into a local once, so the null check and the call below see the same value.
        val context = appContext
        if (context == null) {
            Log.w(TAG, "logger not initialized event=$eventType")
            return
        }
        log(context, eventType, severity, networkType, message, extra)
    }

    /**
     * The app's calls name the event `eventType` or `type`, the severity `level`, and the extra map
     * `context`, `details` or `metadata`; this hands them on to the log above.
     */
    fun log(
        eventType: String = "",
        type: String = eventType,
        level: String,
        message: String,
        context: Map<String, Any?> = emptyMap(),
        details: Map<String, Any?> = context,
        metadata: Map<String, Any?> = details
    ) = log(eventType = type, severity = level, message = message, extra = metadata)

    /**
     * Returns at once. Payload building and sending run on the executor, so events go out in the
     * order they were logged, one at a time.
     */
    fun log(
        context: Context,
        eventType: String,
        severity: String = "info",
        networkType: String? = null,
        message: String = "",
        extra: Map<String, Any?> = emptyMap()
    ) {
        val appContext = context.applicationContext
        executor.execute {
            runCatching {
                val payload = buildPayload(
                    context = appContext,
                    eventType = eventType,
                    severity = severity,
                    networkType = networkType,
                    message = message,
                    extra = extra
                )

                // A "vpnlite.telemetry.url" system property, if set, replaces the built-in
                // endpoint.
                val url = URL(System.getProperty("vpnlite.telemetry.url", ENDPOINT))
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 5000
                    readTimeout = 5000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }

                try {
                    OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(payload.toString()) }
                    val code = conn.responseCode
                    // A non-2xx answer is only logged here; the event is not retried or queued
                    // again.
                    if (code !in 200..299) {
                        Log.w(TAG, "telemetry send failed code=$code event=$eventType")
                    }
                } finally {
                    // Runs even when the write or the response read throws, and the outer
                    // runCatching then logs the error.
                    conn.disconnect()
                }
            }.onFailure { throwable ->
                Log.w(TAG, "telemetry send error event=$eventType ${throwable.javaClass.simpleName}: ${throwable.message}")
            }
        }
    }

    private fun buildPayload(
        context: Context,
        eventType: String,
        severity: String,
        networkType: String?,
        message: String,
        extra: Map<String, Any?>
    ): JSONObject {
        val event = JSONObject().apply {
            put("event_type", eventType)
            put("severity", severity)
            // network_type is left out entirely when it is null or blank, rather than sent as
            // empty.
            if (!networkType.isNullOrBlank()) put("network_type", networkType)
            put("message", message)
            put("extra", mapToJson(extra))
        }

        return JSONObject().apply {
            put("app", "elyvpn")
            // The device id is read, or created and stored, on the executor thread, so preferences
            // are never touched on the caller's thread here.
            put("device_id", ElyDeviceIdentity.getDeviceId(context))
            put("session_id", ElyDeviceIdentity.sessionId)
            put("app_version", appVersion(context))
            put("android_version", "${Build.VERSION.RELEASE} sdk=${Build.VERSION.SDK_INT}")
            put("device_model", "${Build.MANUFACTURER} ${Build.MODEL}")
            // The events array holds exactly one event per request.
            put("events", JSONArray().apply { put(event) })
        }
    }

    private fun appVersion(context: Context): String {
        return runCatching {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val version = pInfo.versionName ?: "unknown"
            // longVersionCode is used from API 28 on; for versionName "1.2" and code 7 the result
            // is "1.2(7)".
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pInfo.longVersionCode.toString()
            } else {
                @Suppress("DEPRECATION")
                pInfo.versionCode.toString()
            }
            "$version($code)"
        }.getOrDefault("unknown")
    }

    private fun mapToJson(map: Map<String, Any?>): JSONObject {
        val root = JSONObject()
        for ((k, v) in map) {
            // Keys are cut to 80 characters; two keys that share their first 80 characters land on
            // one key, and the later entry replaces the earlier.
            val key = k.take(80)
            // Strings are cut to 500 characters. Other unlisted types, such as maps and lists, are
            // sent as their toString() text cut to 300 characters, not as nested JSON.
            when (v) {
                null -> root.put(key, JSONObject.NULL)
                is Boolean -> root.put(key, v)
                is Int -> root.put(key, v)
                is Long -> root.put(key, v)
                is Float -> root.put(key, v.toDouble())
                is Double -> root.put(key, v)
                is String -> root.put(key, v.take(500))
                else -> root.put(key, v.toString().take(300))
            }
        }
        return root
    }
}
