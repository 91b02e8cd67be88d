package com.telverix.hydra.android.sdk.gamification.network

import com.telverix.hydra.android.sdk.utils.Logger
import java.io.OutputStreamWriter
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Thin HTTP transport for the Gamification service, backed by [HttpsURLConnection].
 *
 * Connect and read timeouts are both 60 seconds.
 *
 * TLS: [HttpsURLConnection] uses the platform default SSL context and enforces hostname
 * verification; no custom [javax.net.ssl.X509TrustManager] or [javax.net.ssl.HostnameVerifier]
 * is set, so the default behavior (Android trust anchors + strict hostname check) applies.
 */
class GamificationHttpClient {

    companion object {
        private const val TAG = "GamificationHttp"

        /** Connect and read timeout applied to every request and response phase. */
        private const val TIMEOUT_MS = 60_000

    }

    /** Raw HTTP response returned by [execute]. */
    data class Response(val code: Int, val body: String, val message: String)

    /**
     * Executes an HTTP request against [url] using [method] (`"GET"` or `"POST"`).
     *
     * For POST requests a non-null [body] string is written to the connection's output stream.
     * [headers] are set verbatim as request properties before the connection is opened for output.
     *
     * Runs on [Dispatchers.IO] to avoid blocking the coroutine caller thread.
     * The connection is always disconnected in a `finally` block.
     *
     * @throws java.io.IOException on network/socket failure — callers should map this to
     *   [GamificationApiException] with the appropriate retriable classification.
     */
    suspend fun execute(
        url: String,
        method: String,
        body: String?,
        headers: Map<String, String>,
    ): Response = withContext(Dispatchers.IO) {
        /**
         * This is declared outside the try so that finally can disconnect it; it stays null if
         * opening the connection throws.
         */
        var conn: HttpsURLConnection? = null
        try {
            conn = (URL(url).openConnection() as HttpsURLConnection).apply {
                requestMethod = method
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                headers.forEach { (k, v) -> setRequestProperty(k, v) }
            }
            Logger.d(TAG, "Request: $method $url")

            // Enable output only for POST.
            if (method == "POST") {
                conn.doInput = true
                conn.doOutput = true
                if (body != null) {
                    // The writer uses the platform default charset, while responses are decoded as
                    // UTF-8.
                    OutputStreamWriter(conn.outputStream).use { w ->
                        w.write(body)
                        w.flush()
                    }
                }
            } else {
                conn.doInput = true
                conn.doOutput = false
            }

            // Reading responseCode sends the request and waits for the reply, so every property
            // and the POST body must be set before this line.
            val code = conn.responseCode
            val message = conn.responseMessage ?: ""
            // Read from the success stream for 2xx; fall back to the error stream otherwise.
            // errorStream may be null — treat as empty body.
            val responseBody = if (code in 200..299) {
                // Only 2xx responses read inputStream, because on an error status inputStream
                // throws instead of returning the body.
                conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            } else {
                // A non-2xx response may have no error stream, so a missing body becomes an empty
                // string rather than a null pointer.
                conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            }
            Logger.d(TAG, "Response: $code $message")
            // The full response body is logged, so payload size and content reach the log on every
            // call.
            Logger.d(TAG, "Response body: $responseBody")

            // Non-2xx codes are returned, not thrown, so callers must check the code themselves.
            Response(code, responseBody, message)
        } finally {
            conn?.disconnect()
        }
    }
}
