/*
 * Handles the Accept tap on a test order. When both a session and a push_id exist, it posts
 * testAccept and ignores the reply. It then stores test_passed_at in the BehaviourWork prefs and
 * shows a "Test passed" alert through OrderAlerts.done. The timestamp and the alert are written
 * whatever the session or server reply.
 */
package com.brameto.manager.nativeext

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import org.json.JSONObject

/** Test order: the owner tapped Accept, so call the POS (best effort — the test
 *  payload is synthetic, POS may reject it) and always record the test as passed. */
class TestAcceptWorker(ctx: Context, p: WorkerParameters) : CoroutineWorker(ctx, p) {
    override suspend fun doWork(): Result {
        val app = applicationContext
        val pushId = inputData.getString("push_id") ?: ""
        NativeStore.sessionOrNull(app)?.let { (base, token) ->
            if (pushId.isNotBlank()) Api.post(base, token, "testAccept", JSONObject().put("push_id", pushId))
        }
        BehaviourWork.prefs(app)
            .edit().putLong("test_passed_at", System.currentTimeMillis()).apply()
        OrderAlerts.done(app, "test", "Test passed",
            "Real orders will ring and show here like this.", 300_000L)
        return Result.success()
    }
}
