/*
 * Sends one JSON HTTP request to the configured API base URL and decodes the reply. Every failure
 * becomes Api.ApiException: code 0 with "disabled" or "network" when no HTTP status exists,
 * otherwise the status with the server's error text or "http_<status>".
 */
package app.evravik.data.remote

import app.evravik.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.KSerializer

@Suppress("UNCHECKED_CAST")
internal fun <I, O> sendRequest(
    method: String,
    path: String,
    token: String?,
    body: I?,
    inS: KSerializer<I>?,
    outS: KSerializer<O>?,
): O {
    if (!Api.enabled) throw Api.ApiException(0, "disabled")
    val conn = try {
        (URL(BuildConfig.API_BASE_URL.trimEnd('/') + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 8000; readTimeout = 15000
            setRequestProperty("Accept", "application/json")
            if (token != null) setRequestProperty("Authorization", "Bearer $token")
            // A request body is only sent when both the value and its serializer are given
            if (body != null && inS != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                // The body is written inside the try, so a failed write also surfaces as
                // "network".
                outputStream.use { it.write(Api.json.encodeToString(inS, body).encodeToByteArray()) }
            }
        }
    } catch (e: Exception) {
        throw Api.ApiException(0, "network")
    }
    val code = try {
        // I/O errors while reading the status also become code 0 "network".
        conn.responseCode
    } catch (e: Exception) {
        throw Api.ApiException(0, "network")
    }
    if (code !in 200..299) {
        val text = runCatching { conn.errorStream.readBytes().decodeToString() }.getOrNull()
        // A missing or unparsable error body makes the decode throw, which gives the fallback,
        // e.g. "http_503".
        val msg = runCatching { Api.json.decodeFromString(Api.Error.serializer(), text!!).error }.getOrElse { "http_$code" }
        throw Api.ApiException(code, msg, text)
    }
    // With no output serializer the caller must use Unit as O, and the response body is left
    // unread.
    if (outS == null) return Unit as O
    return Api.json.decodeFromString(outS, conn.inputStream.readBytes().decodeToString())
}
