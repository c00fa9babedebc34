/*
 * Posts and removes two kinds of per-order notifications: an ongoing progress card on a
 * low-importance channel, and a tappable alert with up to two action buttons on a high-importance
 * channel. Both posting paths check canPost first, then create any missing channel, then build the
 * notification and hand it to notify. Each notification is keyed by a tag made of its kind plus
 * the order uuid, with one fixed id per kind. Reposting for the same order therefore replaces the
 * notification in place, and the matching clear call removes exactly that one.
 */
package com.brameto.manager.nativeext

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.brameto.manager.R

import org.json.JSONArray

/**
 * Builds and updates Orderly Manager's native notifications.
 */
object OrderNotifier {
    const val LIVE_CHANNEL = "orderly-live-orders"
    private const val PUSH_CHANNEL = "orderly-manager-channel"
    /**
     * These ids are shared by all orders; the per-order tag passed to notify is what tells orders
     * apart.
     */
    private const val LIVE_ID = 3001
    private const val PUSH_ID = 3002

    /**
     * Returns false on API 33+ when the runtime POST_NOTIFICATIONS permission is not granted, and
     * otherwise reports whether the user has notifications enabled for the app; both posting
     * methods return early when this is false.
     */
    fun canPost(c: Context): Boolean {
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return false
        return NotificationManagerCompat.from(c).areNotificationsEnabled()
    }

    /**
     * Channels exist only from API 26. Each is created only when absent, so an existing channel
     * keeps its current settings, because the platform does not let an app change a channel's
     * importance after creation.
     */
    private fun ensureChannels(c: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = c.getSystemService(NotificationManager::class.java)
        if (nm.getNotificationChannel(LIVE_CHANNEL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(LIVE_CHANNEL, "Live orders", NotificationManager.IMPORTANCE_LOW)
                    .apply {
                        description = "Progress of orders in progress, updated in place"
                        setShowBadge(false)
                    }
            )
        }
        if (nm.getNotificationChannel(PUSH_CHANNEL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(PUSH_CHANNEL, "Orderly Manager", NotificationManager.IMPORTANCE_HIGH)
            )
        }
    }

    /** Compact in-progress card. `step` is clamped to 0..total. */
    fun postLive(c: Context, uuid: String, title: String, status: String, step: Int, total: Int) {
        if (uuid.isBlank() || !canPost(c)) return
        ensureChannels(c)
        // A total of zero or less becomes 1, and step is then clamped into 0..safeTotal: with step
        // 5 and total 3 the card shows 3 of 3 and counts as done; with total 0 and step 0 it shows
        // 0 of 1 and is still ongoing.
        val safeTotal = total.coerceAtLeast(1)
        val safeStep = step.coerceIn(0, safeTotal)
        val done = safeStep >= safeTotal
        // Alerting only once keeps repeated updates for the same order from sounding again; the
        // card stays ongoing, and so cannot be swiped away, until it is done.
        val builder = NotificationCompat.Builder(c, LIVE_CHANNEL)
            .setSmallIcon(R.drawable.push_icon)
            .setContentTitle(title)
            .setContentText(status)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setOnlyAlertOnce(true)
            .setOngoing(!done)
            .setProgress(safeTotal, safeStep, false)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(Links.pending(c, Links.order(c, uuid), uuid.hashCode()))
        // Clear itself shortly after completion so a stale card doesn't linger.
        if (done) builder.setTimeoutAfter(120_000)

        val n = builder.build()
        // The request is written straight into the built notification's extras, and only while the
        // card is still in progress.
        if (Build.VERSION.SDK_INT >= 36 && !done) {
            // Ask (Android 16+) for the promoted ongoing presentation.
            n.extras.putBoolean("android.requestPromotedOngoing", true)
        }
        // Tag live:<uuid> with the shared LIVE_ID means a later postLive for the same order
        // replaces this card, and clearLive cancels it with the same pair.
        notify(c, "live:$uuid", LIVE_ID, n)
    }

    fun clearLive(c: Context, uuid: String) {
        // Cancelling a tag that is not showing does nothing, and any exception here is swallowed.
        try {
            NotificationManagerCompat.from(c).cancel("live:$uuid", LIVE_ID)
        } catch (_: Throwable) {}
    }

    fun postPush(c: Context, uuid: String, title: String, body: String, actions: JSONArray?, tapOnly: Boolean = false) {
        if (uuid.isBlank() || !canPost(c)) return
        ensureChannels(c)
        // The tap target uses request code uuid.hashCode() xor 1, while the live card uses the
        // plain hash and the buttons use xor 2 and xor 3. For a hash of 12 that gives 13, 12, 14
        // and 15, so one order's pending intents never share a request code.
        val builder = NotificationCompat.Builder(c, PUSH_CHANNEL)
            .setSmallIcon(R.drawable.push_icon)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setContentIntent(Links.pending(c, Links.order(c, uuid), uuid.hashCode() xor 1))
        if (!tapOnly && actions != null) {
            // Only the first two entries are examined. An entry that is not an object, has a blank
            // label, or has an id other than advance or open still uses up one of the two slots.
            val count = minOf(actions.length(), 2)
            for (i in 0 until count) {
                val a = actions.optJSONObject(i) ?: continue
                val id = a.optString("id")
                val label = a.optString("label")
                if (label.isBlank()) continue
                if (id == "advance") {
                    val intent = Intent(c, ActionReceiver::class.java)
                        .setAction("com.brameto.manager.ADVANCE")
                        .putExtra("order_uuid", uuid)
                        .putExtra("title", title)
                        .putExtra("body", body)
                    
                    // FLAG_IMMUTABLE is required for pending intents on API 31+, and
                    // FLAG_UPDATE_CURRENT refreshes the extras of an existing pending intent with
                    // the same request code.
                    val pi = PendingIntent.getBroadcast(
                        c, uuid.hashCode() xor 2, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                    builder.addAction(0, label, pi)
                } else if (id == "open") {
                    builder.addAction(0, label, Links.pending(c, Links.order(c, uuid), uuid.hashCode() xor 3))
                }
            }
        }
        // Tag push:<uuid> with PUSH_ID keeps at most one alert per order, replaced by each new
        // push, and auto-cancel removes it once tapped.
        notify(c, "push:$uuid", PUSH_ID, builder.build())
    }

    fun clearPush(c: Context, uuid: String) {
        try {
            NotificationManagerCompat.from(c).cancel("push:$uuid", PUSH_ID)
        } catch (_: Throwable) {}
    }

    /**
     * Only SecurityException is caught, which covers the permission being revoked between canPost
     * and this call; other exceptions reach the caller.
     */
    private fun notify(c: Context, tag: String, id: Int, n: Notification) {
        try {
            NotificationManagerCompat.from(c).notify(tag, id, n)
        } catch (_: SecurityException) {
            // Notification permission missing; drop silently.
        }
    }
}
