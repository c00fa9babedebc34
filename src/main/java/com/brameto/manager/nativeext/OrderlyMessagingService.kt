/*
 * Receives Firebase messages, lets the parent push-notification service handle each one first,
 * then routes data-only messages by their type field. Order, tell, coach and handled types go to
 * OrderAlerts or AckWorker and stop there. Any other type falls through to a generic path, which
 * posts an order alert through OrderNotifier only when the app is in the background and the
 * payload carries an order uuid and an actions array of objects. Every error is swallowed inside
 * onMessageReceived.
 */
package com.brameto.manager.nativeext

import android.app.ActivityManager

import com.capacitorjs.plugins.pushnotifications.MessagingService
import com.google.firebase.messaging.RemoteMessage

import org.json.JSONArray

/**
 * Extends the capacitor-push-notifications MessagingService to handle Orderly's
 * `data`-only FCM messages and build custom native notifications.
 */
class OrderlyMessagingService : MessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // The parent runs first for every message, including ones this method then ignores.
        super.onMessageReceived(remoteMessage)
        try {
            // A `notification` payload is left alone; no app notification is built from it.
            if (remoteMessage.notification != null) return
            val data = remoteMessage.data
            when (data["type"]) {
                "order_new", "order_test" -> {
                    // A missing push_id is passed as an empty string rather than skipping the
                    // enqueue.
                    AckWorker.enqueue(this, data["push_id"] ?: "")
                    if (!OrderAlerts.visibleNow(this)) OrderAlerts.ring(this, data)
                    return
                }
                "tell_clear" -> {
                    OrderAlerts.clearNote(this, data["topic"] ?: "")
                    return
                }
                "tell", "coach" -> {
                    if (!OrderAlerts.visibleNow(this)) OrderAlerts.note(this, data)
                    return
                }
                "order_handled" -> {
                    OrderAlerts.handled(this, data["order_uuid"] ?: "")
                    return
                }
            }
            if (inForeground()) return

            val uuid = data["order_uuid"] ?: return
            // A missing actions field ends handling, and a malformed JSON string throws, which the
            // catch below absorbs.
            val actions = data["actions"]?.let { JSONArray(it) } ?: return
            // An array whose first element is a plain string is left alone; only arrays of objects
            // reach postPush.
            if (actions.length() > 0 && actions.opt(0) is String) return
            // Title falls back from title to subject to Orderly, and body from body to message to
            // msg to an empty string.
            val title = data["title"] ?: data["subject"] ?: "Orderly"
            val body = data["body"] ?: data["message"] ?: data["msg"] ?: ""
            OrderNotifier.postPush(this, uuid, title, body, actions, tapOnly = false)
        } catch (_: Throwable) {
            // Never let an exception escape onMessageReceived.
        }
    }

    /**
     * Finds this process among the running processes. Lower importance values mean more visible,
     * so anything at or below IMPORTANCE_FOREGROUND counts as foreground, and a null list or
     * missing entry counts as background.
     */
    private fun inForeground(): Boolean {
        val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val procs = am.runningAppProcesses ?: return false
        val me = procs.firstOrNull { it.pid == android.os.Process.myPid() } ?: return false
        return me.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }
}
