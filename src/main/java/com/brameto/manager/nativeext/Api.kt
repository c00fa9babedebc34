/*
 * Calls the merchant's POS API with the session that NativeStore holds: the API base and a bearer
 * token. Each call returns the reply's JSON object, or null when the server can't be reached,
 * answers an HTTP error or answers anything that isn't a JSON object. Calls block, so they run
 * from workers.
 */
package com.brameto.manager.nativeext

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object Api {

    /** GET <base>/<method>?<query>. */
    fun get(base: String, token: String, method: String, query: String = ""): JSONObject? =
        call("GET", if (query.isEmpty()) "$base/$method" else "$base/$method?$query", token, null)

    /** POST <base>/<method> with a JSON body. */
    fun post(base: String, token: String, method: String, body: JSONObject = JSONObject()): JSONObject? =
        call("POST", "$base/$method", token, body)

    private fun call(verb: String, url: String, token: String, body: JSONObject?): JSONObject? = try {
        val con = URL(url).openConnection() as HttpURLConnection
        try {
            con.requestMethod = verb
            con.connectTimeout = 15_000
            con.readTimeout = 15_000
            con.setRequestProperty("Authorization", "Bearer $token")
            con.setRequestProperty("Accept", "application/json")
            if (body != null) {
                con.doOutput = true
                con.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                con.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            if (con.responseCode !in 200..299) null
            else JSONObject(con.inputStream.bufferedReader().use { it.readText() })
        } finally {
            con.disconnect()
        }
    } catch (e: Exception) {
        null
    }
}
