/*
 * Builds and enqueues one-time WorkManager requests that accept an order in the background,
 * passing the order uuid, title and push id as input data. Each request waits for a connected
 * network and is expedited where the platform allows it. The same preferences file also holds the
 * time of the last passed test.
 */
package com.brameto.manager.nativeext

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkRequest

/** Enqueues order acceptance as background work that needs a network connection. */
internal object BehaviourWork {

    val online = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

    fun accept(c: Context, test: Boolean, uuid: String, title: String, pushId: String) {
        val data = Data.Builder().putString("order_uuid", uuid).putString("title", title).putString("push_id", pushId).build()
        // The test flag only swaps the worker class. The input data and the network constraint are
        // the same for both workers.
        val b = if (test) OneTimeWorkRequest.Builder(TestAcceptWorker::class.java) else OneTimeWorkRequest.Builder(AcceptWorker::class.java)
        WorkManager.getInstance(c).enqueue(expedite(b.setConstraints(online).setInputData(data)).build())
    }

    /**
     * Expedited work exists only from Android 12 (S), and there the request runs as ordinary work
     * once the expedited quota is used up. Older versions get the builder back unchanged.
     */
    fun <B : WorkRequest.Builder<B, *>> expedite(b: B): B =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) b.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST) else b

    fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("orderly_behaviour", Context.MODE_PRIVATE)

    /** Time of the last passed test (0 = never). */
    fun testPassedAt(c: Context): Long = prefs(c).getLong("test_passed_at", 0L)
}
