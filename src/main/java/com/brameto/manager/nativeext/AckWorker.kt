/*
 * Tells the POS that an order push reached this phone (ackPush). The work waits for a network
 * and is retried while no reply comes.
 */
package com.brameto.manager.nativeext

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import org.json.JSONObject

class AckWorker(ctx: Context, p: WorkerParameters) : CoroutineWorker(ctx, p) {
    override suspend fun doWork(): Result {
        val pushId = inputData.getString("push_id") ?: ""
        val (base, token) = NativeStore.sessionOrNull(applicationContext) ?: return Result.success()
        if (pushId.isBlank()) return Result.success()
        Api.post(base, token, "ackPush", JSONObject().put("push_id", pushId)) ?: return Result.retry()
        return Result.success()
    }

    companion object {
        fun enqueue(c: Context, pushId: String) {
            val b = OneTimeWorkRequest.Builder(AckWorker::class.java)
                .setConstraints(BehaviourWork.online)
                .setInputData(Data.Builder().putString("push_id", pushId).build())
            WorkManager.getInstance(c).enqueue(BehaviourWork.expedite(b).build())
        }
    }
}
