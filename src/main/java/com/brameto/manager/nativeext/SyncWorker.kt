/*
 * Runs as a WorkManager coroutine worker that pulls dashboard totals, store status and recent
 * orders through Api, saves them via NativeStore, and repaints the widgets only when something was
 * saved. The two fetch steps run in sequence within one doWork call. They share the anyData flag,
 * which gates the single repaint at the end. The companion enqueues a unique 15-minute periodic
 * job or a one-off run, both needing a connected network, and can cancel the periodic job.
 */
package com.brameto.manager.nativeext

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Background refresh for the widgets: fetches the dashboard (fetchDashboardData),
 * the ordering status (getOrderingStatus) and the order list (OrderListNew), saves
 * the results through NativeStore and repaints the widgets when anything was saved.
 *
 * Scheduled every 15 minutes on a connected network; runOnce() forces a single refresh.
 *
 * If there's no session yet, this returns success() quietly and leaves the cached state alone.
 */
class SyncWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val (base, token) = NativeStore.sessionOrNull(applicationContext)
            ?: return Result.success() // nothing to sync until the app signs in
        var anyData = false

        // 1) Dashboard: today's sales and order count, plus the store status.
        Api.get(base, token, "fetchDashboardData")?.let { dash ->
            if (dash.optInt("code") == 1) {
                // The order count is the sum of the two counters, each defaulting to 0 when
                // missing. For example, 4 POS plus 7 online orders is saved as "11".
                dash.optJSONObject("details")?.let { d ->
                    val ordersToday = d.optInt("pos_orders", 0) + d.optInt("online_orders", 0)
                    // Falls back to the last saved state when the ordering-status call fails.
                    val prev = NativeStore.today(applicationContext)
                    // The fallback applies when the post returns null or has no details object. If
                    // no snapshot was saved yet, the state becomes the empty string.
                    val storeState = Api.post(base, token, "getOrderingStatus")
                        ?.optJSONObject("details")?.optString("store_status")
                        ?: prev?.state.orEmpty()
                    NativeStore.saveToday(
                        applicationContext,
                        sales = d.optString("total_sales"),
                        orders = ordersToday.toString(),
                        state = storeState,
                    )
                    // anyData is set only when code is 1 and details exist, so any other dashboard
                    // reply leaves the saved snapshot untouched.
                    anyData = true
                }
            }
        }

        // 2) Order list: the live ones, for the widgets.
        Api.get(base, token, "OrderListNew", "filter_by=all&limit=20&page=1")?.let { res ->
            val data = res.optJSONObject("details")?.optJSONArray("data")
            // If the code is not 3 and the data array is missing, neither branch runs: the saved
            // orders stay as they were and anyData is not set.
            when {
                // Code 3 is checked before the data array and saves an empty list. The widgets are
                // therefore cleared and still repainted.
                res.optInt("code") == 3 -> {
                    NativeStore.saveOrders(applicationContext, JSONArray())
                    anyData = true
                }
                data != null -> {
                    // Keep only live orders, at most 3.
                    val live = JSONArray()
                    for (i in 0 until data.length()) {
                        val o = data.optJSONObject(i) ?: continue
                        val raw = o.optString("status_raw")
                        if (!StatusStyle.isLive(raw)) continue
                        // The cap check comes after the live filter, so non-live rows never count
                        // toward the three. The loop stops on reaching a fourth live order.
                        if (live.length() >= 3) break
                        // Each kept order is copied into a smaller object that carries both the
                        // raw status and its StatusStyle label.
                        live.put(JSONObject()
                            .put("order_uuid", o.optString("order_uuid"))
                            .put("order_id", o.optString("order_id"))
                            .put("who", o.optString("customer_name"))
                            .put("status_raw", raw)
                            .put("status", StatusStyle.label(raw)))
                    }
                    NativeStore.saveOrders(applicationContext, live)
                    anyData = true
                }
            }
        }

        // The repaint runs once, after both steps, and only if at least one save happened.
        if (anyData) updateAllWidgets(applicationContext)
        return Result.success()
    }

    companion object {
        private const val PERIODIC = "orderly-widget-sync"
        private val net = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

        fun schedule(c: Context) {
            // KEEP leaves an existing periodic job with this name in place, so calling schedule
            // again does not replace or restart it.
            WorkManager.getInstance(c).enqueueUniquePeriodicWork(
                PERIODIC, ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
                    .setConstraints(net).build(),
            )
        }

        /** One-shot refresh. */
        fun runOnce(c: Context) {
            // The one-shot request is not unique, so repeated calls can queue several runs. cancel
            // does not touch them, because it targets only the periodic name.
            WorkManager.getInstance(c).enqueue(
                OneTimeWorkRequestBuilder<SyncWorker>().setConstraints(net).build(),
            )
        }

        fun cancel(c: Context) {
            WorkManager.getInstance(c).cancelUniqueWork(PERIODIC)
        }
    }
}
