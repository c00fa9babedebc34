/*
 * Accepts a real order in the background: posts acceptOrder to the POS and replaces the
 * "Accepting…" card with the outcome. Anything but a reply with code 1, no session included,
 * ends in a card saying that the order was not accepted, which opens the order when tapped.
 */
package com.brameto.manager.nativeext

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import org.json.JSONObject

class AcceptWorker(ctx: Context, p: WorkerParameters) : CoroutineWorker(ctx, p) {
    override suspend fun doWork(): Result {
        val app = applicationContext
        val uuid = inputData.getString("order_uuid") ?: ""
        val title = inputData.getString("title") ?: ""
        val pushId = inputData.getString("push_id") ?: ""
        val reply = NativeStore.sessionOrNull(app)?.let { (base, token) ->
            Api.post(base, token, "acceptOrder", JSONObject().put("order_uuid", uuid).put("push_id", pushId))
        }
        val accepted = reply?.optInt("code") == 1
        OrderAlerts.done(app, uuid, title, if (accepted) "Accepted" else "Not accepted. Tap to open the order.")
        return Result.success()
    }
}
