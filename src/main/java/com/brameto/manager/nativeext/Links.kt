package com.brameto.manager.nativeext

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.brameto.manager.MainActivity

object Links {

    fun uri(path: String, query: Map<String, String> = emptyMap()): Uri {
        val b = Uri.Builder().scheme("orderly-manager").authority("app").path(path)
        query.forEach { (k, v) -> b.appendQueryParameter(k, v) }
        return b.build()
    }

    /** Explicit-component intent to MainActivity with NEW_TASK and SINGLE_TOP flags. */
    fun intent(c: Context, path: String, query: Map<String, String> = emptyMap()): Intent =
        Intent(Intent.ACTION_VIEW, uri(path, query), c, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        )

    fun order(c: Context, uuid: String): Intent = intent(c, "/orderview", mapOf("order_uuid" to uuid))

    /**
     * An existing pending intent with the same request code and a matching intent has its extras
     * replaced. Immutable means the holder cannot change the intent.
     */
    fun pending(c: Context, i: Intent, requestCode: Int): PendingIntent =
        PendingIntent.getActivity(c, requestCode, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
}
