/*
 * Checks connectivity on one background thread and reports the result through an optional
 * callback. The stage name picks the check: an HTTP request to each check URL in turn, or a TCP
 * connect to port 443 on each server host. Each check stops at the first entry that works. Start,
 * success and failure are logged through TechnicalLogger, with event names built from the stage.
 * Because the executor has a single thread, checks from several calls run one after another, in
 * the order they were queued.
 */
package com.prideno.vpnlite.telemetry

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object ConnectionVerifier {

    private const val TAG = "ElyClassicVerifier"

    /**
     * With one thread, a slow check delays every later one: with the default 8000 ms, each URL may
     * wait up to 8000 ms to connect and again up to 8000 ms to read.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    private val serverHosts = listOf(
        "vpn-a.example",
        "vpn-b.example"
    )

    private val internetCheckUrls = listOf(
        "https://www.gstatic.com/generate_204",
        "https://1.1.1.1/cdn-cgi/trace",
        "https://cloudflare.com/cdn-cgi/trace"
    )

    /**
     * The stage is also the prefix of every event name, so stage "POSTCHECK" logs
     * "POSTCHECK_STARTED" and then "POSTCHECK_SUCCESS" or "POSTCHECK_FAILED". The callback runs on
     * the executor thread, not on the caller's thread.
     */
    fun verifyServerAsync(
        context: Context,
        stage: String,
        timeoutMs: Int = 8_000,
        callback: ((Boolean, String) -> Unit)? = null
    ) {
        // Only the application context is passed to the queued task, so the caller's Context is
        // not held while the task waits.
        val appContext = context.applicationContext
        // Post-connect stages verify internet access; other stages probe the servers over TCP
        val isInternetCheck = stage.contains("POSTCHECK", ignoreCase = true) ||
            stage.contains("WATCHDOG", ignoreCase = true) ||
            stage.contains("SELF_HEAL", ignoreCase = true)

        TechnicalLogger.log(
            context = appContext,
            eventType = "${stage}_STARTED",
            severity = "info",
            message = if (isInternetCheck) "vpn internet verification started" else "server availability check started",
            extra = mapOf(
                "timeout_ms" to timeoutMs,
                "mode" to if (isInternetCheck) "internet_http_check" else "server_tcp_check"
            )
        )

        // The STARTED event is handed to the logger before the check is queued, so the check's
        // outcome is always logged after it.
        executor.execute {
            if (isInternetCheck) {
                verifyInternet(appContext, stage, timeoutMs, callback)
            } else {
                verifyServerTcp(appContext, stage, timeoutMs, callback)
            }
        }
    }

    private fun verifyInternet(
        context: Context,
        stage: String,
        timeoutMs: Int,
        callback: ((Boolean, String) -> Unit)?
    ) {
        var lastError = ""

        for (url in internetCheckUrls) {
            try {
                val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                    // Redirects are not followed, so a 3xx answer counts as a failure for that URL
                    // instead of a success at some other address.
                    instanceFollowRedirects = false
                    connectTimeout = timeoutMs
                    readTimeout = timeoutMs
                    requestMethod = "GET"
                    setRequestProperty("User-Agent", "ElyVpnLiteAndroid/1.0")
                }

                // Reading responseCode sends the request; if the connection fails it throws, and
                // the catch below moves on to the next URL.
                val code = connection.responseCode
                // A failed body read becomes an empty preview rather than a failure, and only the
                // first 120 characters are kept for the log.
                val body = runCatching {
                    connection.inputStream.bufferedReader().use { it.readText().take(120) }
                }.getOrDefault("")
                connection.disconnect()

                if (code in 200..299 || code == 204) {
                    TechnicalLogger.log(
                        context = context,
                        eventType = "${stage}_SUCCESS",
                        severity = "info",
                        message = "vpn internet check success",
                        extra = mapOf(
                            "check_url" to url,
                            "http_code" to code,
                            "body_preview" to body
                        )
                    )
                    callback?.invoke(true, url)
                    return
                }

                // A 302 from one URL, for example, is recorded as "http_302" and the loop tries
                // the next URL.
                lastError = "http_${code}"
                Log.w(TAG, "internet check failed url=$url code=$code")
            } catch (t: Throwable) {
                // The error text is cut to 300 characters before it is logged and passed to the
                // callback.
                lastError = "${t.javaClass.simpleName}: ${t.message.orEmpty()}".take(300)
                Log.w(TAG, "internet check failed url=$url error=$lastError")
            }
        }

        // Reached only after every URL has failed, so the callback receives the error from the
        // last URL tried.
        TechnicalLogger.log(
            context = context,
            eventType = "${stage}_FAILED",
            severity = "error",
            message = "vpn internet check failed",
            extra = mapOf(
                "check_urls" to internetCheckUrls.joinToString(","),
                "timeout_ms" to timeoutMs,
                "last_error" to lastError
            )
        )

        callback?.invoke(false, lastError)
    }

    private fun verifyServerTcp(
        context: Context,
        stage: String,
        timeoutMs: Int,
        callback: ((Boolean, String) -> Unit)?
    ) {
        var lastError = ""

        for (host in serverHosts) {
            try {
                // The socket is closed as soon as the connect succeeds, so this only shows that
                // the host accepts TCP on 443; no TLS or HTTP exchange takes place.
                Socket().use { socket ->
                    socket.connect(InetSocketAddress(host, 443), timeoutMs)
                }

                TechnicalLogger.log(
                    context = context,
                    eventType = "${stage}_SUCCESS",
                    severity = "info",
                    message = "server tcp check success",
                    extra = mapOf(
                        "server_domain" to host,
                        "port" to 443,
                        "timeout_ms" to timeoutMs
                    )
                )

                callback?.invoke(true, host)
                return
            } catch (t: Throwable) {
                lastError = "${t.javaClass.simpleName}: ${t.message.orEmpty()}".take(300)
                Log.w(TAG, "server tcp check failed host=$host error=$lastError")
            }
        }

        // Any failure here is logged with the suffix "_TIMEOUT" and severity "warning", even when
        // the cause was not a timeout.
        TechnicalLogger.log(
            context = context,
            eventType = "${stage}_TIMEOUT",
            severity = "warning",
            message = "server tcp check timeout or failed",
            extra = mapOf(
                "server_domain" to serverHosts.joinToString(","),
                "port" to 443,
                "timeout_ms" to timeoutMs,
                "last_error" to lastError
            )
        )

        callback?.invoke(false, lastError)
    }
}
