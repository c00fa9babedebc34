/*
 * Deletes the old M-Pesa reader's leftover files, its preferences file and its keystore entry in
 * two separate steps. Each step swallows any error, so a failure in one never stops the other or
 * reaches the caller. Later calls find nothing left to delete.
 */
package com.brameto.manager.nativeext

import android.content.Context
import android.os.Build
import java.io.File
import java.security.KeyStore

/** Removes the old M-Pesa reader's leftover files, its SharedPreferences and its AndroidKeyStore
 * key. No-op once already clean. */
internal object LegacyCleanup {
    fun forgetMpesaReader(c: Context) {
        try {
            val app = c.applicationContext
            listOf("pp_queue.jsonl", "pp_recent.jsonl", "pp_hashes.txt").forEach { File(app.filesDir, it).delete() }
            // commit clears the values synchronously. From API 24 the file itself is also deleted,
            // and older versions keep only the emptied file.
            app.getSharedPreferences("orderly_payments_phone", Context.MODE_PRIVATE).edit().clear().commit()
            if (Build.VERSION.SDK_INT >= 24) app.deleteSharedPreferences("orderly_payments_phone")
        } catch (_: Throwable) {}
        try {
            val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            if (ks.containsAlias("orderly_payments_phone_v1")) ks.deleteEntry("orderly_payments_phone_v1")
        } catch (_: Throwable) {}
    }
}
