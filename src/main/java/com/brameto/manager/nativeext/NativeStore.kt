/*
 * Keeps two preference stores behind one object: a plain file of JSON snapshots that widgets read
 * back, and a lazily opened session file holding an API base and token. Writes use apply(), so
 * saves are asynchronous. Readers return null or an empty list instead of throwing on absent or
 * malformed data. Clearing the session also wipes the snapshots. watch lets a widget read a snapshot
 * again each time the snapshots change.
 */
package com.brameto.manager.nativeext

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import org.json.JSONArray
import org.json.JSONObject

/** Native-readable mirror of the live data + the session secret.
 *  Data prefs = snapshots for widget rendering. Session prefs =
 *  (apiBase, token) in EncryptedSharedPreferences (AES-256-GCM values,
 *  Android Keystore master key). */
object NativeStore {
    private fun data(c: Context): SharedPreferences =
        c.getSharedPreferences("orderly_widget_data", Context.MODE_PRIVATE)

    @Volatile private var secure: SharedPreferences? = null

    /**
     * Double-checked locking: the volatile field lets later calls skip the lock, and the second
     * check inside it stops two threads from each building a store; whichever store is chosen,
     * encrypted or plain, stays cached for the process.
     */
    private fun session(c: Context): SharedPreferences {
        secure?.let { return it }
        synchronized(this) {
            secure?.let { return it }
            val app = c.applicationContext
            val sp = try {
                val key = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
                EncryptedSharedPreferences.create(
                    "orderly_session_enc", key, app,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                )
            } catch (t: Throwable) {
                // Encrypted storage unavailable — fall back to plain prefs, never crash.
                app.getSharedPreferences("orderly_session_plain", Context.MODE_PRIVATE)
            }
            secure = sp
            return sp
        }
    }

    // ---- session ----
    fun setSession(c: Context, apiBase: String, token: String) {
        session(c).edit().putString("apiBase", apiBase.trimEnd('/')).putString("token", token).apply()
    }
    fun clearSession(c: Context) { session(c).edit().clear().apply(); data(c).edit().clear().apply() }
    fun sessionOrNull(c: Context): Pair<String, String>? {
        val sp = session(c)
        val b = sp.getString("apiBase", null) ?: return null
        val t = sp.getString("token", null) ?: return null
        // Only a non-blank HTTPS API base and token count as a session.
        if (b.isBlank() || t.isBlank() || !b.startsWith("https://")) return null
        return b to t
    }

    // ---- widget snapshot ----
    fun saveToday(c: Context, sales: String, orders: String, state: String) {
        data(c).edit().putString("today", JSONObject()
            .put("sales", sales).put("orders", orders).put("state", state)
            .put("t", System.currentTimeMillis()).toString()).apply()
    }
    fun today(c: Context): TodayData? = try {
        // A missing snapshot returns null from inside the try, and text that is not a JSON object
        // is caught and also yields null; missing fields become "" or 0.
        val o = JSONObject(data(c).getString("today", null) ?: return null)
        TodayData(o.optString("sales"), o.optString("orders"), o.optString("state"), o.optLong("t"))
    } catch (e: Exception) { null }

    fun saveOrders(c: Context, orders: JSONArray) {
        data(c).edit().putString("orders", orders.toString()).apply()
    }
    fun orders(c: Context): List<WidgetOrder> = try {
        // The "[]" default gives an empty list when nothing was saved; one malformed element
        // empties the whole result rather than returning a partial list.
        val a = JSONArray(data(c).getString("orders", "[]"))
        (0 until a.length()).map { a.getJSONObject(it) }.map {
            // A blank status falls back to a label built from status_raw.
            WidgetOrder(it.optString("order_uuid"), it.optString("order_id"), it.optString("who"),
                it.optString("status_raw"), it.optString("status").ifBlank { StatusStyle.label(it.optString("status_raw")) })
        }
    } catch (e: Exception) { emptyList() }

    /** Emits what [read] finds now, then again after each change to the snapshots. */
    fun <T> watch(c: Context, read: (Context) -> T): Flow<T> = callbackFlow {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> trySend(read(c)) }
        data(c).registerOnSharedPreferenceChangeListener(listener)
        send(read(c))
        awaitClose { data(c).unregisterOnSharedPreferenceChangeListener(listener) }
    }
}
