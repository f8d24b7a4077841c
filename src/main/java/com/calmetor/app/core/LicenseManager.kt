package com.calmetor.app.core

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets

/**
 * Verifies a FORGED license against the Netlify `verify-license` function.
 * Must be called off the main thread. Network or parse failure is treated as
 * "not valid".
 *
 * Periodic re-verification: once licensed, the endpoint is re-checked
 * every 7 days.
 */
object LicenseManager {

    private const val ENDPOINT =
        "https://license-host.example/.netlify/functions/verify-license"

    /**
     * 7 days = 604,800,000 ms.
     */
    private const val RECHECK_MS = 7L * 24 * 60 * 60 * 1000

    fun verify(email: String): Boolean {
        return try {
            val url = URL(ENDPOINT)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            // Connect and read each allow 12 s, so one call can block about 24 s plus the upload.
            conn.connectTimeout = 12000
            conn.readTimeout = 12000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")

            // The email is trimmed before sending, so surrounding spaces never reach the endpoint.
            val body = JSONObject().put("email", email.trim()).toString()
            conn.outputStream.use { it.write(body.toByteArray(StandardCharsets.UTF_8)) }

            val code = conn.responseCode
            // Non-2xx replies still have their body read. A null error stream falls back to "{}",
            // which yields false.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() } ?: "{}"
            // An absent "valid" key counts as not licensed.
            JSONObject(text).optBoolean("valid", false)
        } catch (_: Exception) {
            // Offline / endpoint down / malformed response → not valid.
            false
        }
    }

    /** True when a previously-licensed user is due a 7-day re-verify. */
    fun needsRecheck(prefs: Prefs): Boolean =
        prefs.licensed && System.currentTimeMillis() - prefs.lastVerifyAt > RECHECK_MS
}
