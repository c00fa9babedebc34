/*
 * Runs SyncWorker, AcceptWorker and AckWorker directly through TestListenableWorkerBuilder against
 * a PosServer loaded from stubs/pos-data.json. Results are read back from NativeStore's snapshots,
 * the posted notification cards and the server's own record of statuses and push ids. Each test
 * first stores a session pointing at that server, so NativeStore.sessionOrNull returns it and the
 * workers actually call Api. The server is stopped after every test; one test stops it early to
 * show AckWorker asking for a retry when Api.post returns null.
 */
package com.brameto.manager.nativeext

import android.app.Application
import androidx.work.ListenableWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import com.brameto.manager.Host
import java.io.File
import java.net.ServerSocket
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.PosServer

/** The workers against the POS stand-in, started in this JVM on a free loopback port. */
@RunWith(RobolectricTestRunner::class)
class PosJobsTest {
    private lateinit var app: Application
    private lateinit var pos: PosServer

    @Before fun start() {
        app = Host.app()
        pos = PosServer(File("stubs/pos-data.json"), File("target/pos-standin.p12"))
        // The trailing slash is stripped by setSession, as PublicCallsTest shows, so Api's
        // "$base/$method" never gets a double slash.
        NativeStore.setSession(app, pos.base + "/", "standin-token")
    }

    @After fun stop() = pos.stop()

    /**
     * startWork().get() blocks until the Result is ready, so the assertions follow all of doWork,
     * including the card it posts.
     */
    private fun run(worker: Class<out ListenableWorker>, vararg input: Pair<String, String>): Result =
        TestListenableWorkerBuilder.from(app, worker).setInputData(workDataOf(*input)).build().startWork().get()

    @Test fun syncStoresTodayAndTheLiveOrders() {
        // Five orders today but three WidgetOrders come back: the stored list keeps fewer entries
        // than the day's count, each with its raw status and its label, such as "pending" shown as
        // "New".
        assertEquals(Result.success(), run(SyncWorker::class.java))
        val today = NativeStore.today(app)!!
        assertEquals(listOf("3785.75", "5", "open"), listOf(today.sales, today.orders, today.state))
        assertEquals(
            listOf(WidgetOrder("a1f0c3d2-0001", "1041", "Amina W.", "pending", "New"),
                WidgetOrder("a1f0c3d2-0003", "1043", "Chloe N.", "preparing", "Preparing"),
                WidgetOrder("a1f0c3d2-0004", "1044", "David K.", "ready_for_pickup", "Ready")),
            NativeStore.orders(app))
    }

    @Test fun syncEmptiesTheListOnCode3AndDoesNothingWithoutASession() {
        // A data file with no orders and store_status "pause"; per the test's name the server
        // answers it with code 3, after which the stale "old" order must be gone and the state
        // must read "pause".
        val empty = File.createTempFile("pos", ".json").apply {
            writeText("""{"token": "t2", "store_status": "pause", "orders": []}""")
        }
        val quiet = PosServer(empty, File("target/pos-standin.p12"))
        try {
            NativeStore.saveOrders(app, JSONArray().put(JSONObject().put("order_uuid", "old").put("status_raw", "new")))
            // No trailing slash here, so both forms of base are exercised.
            NativeStore.setSession(app, quiet.base, "t2")
            run(SyncWorker::class.java)
            assertEquals(emptyList<WidgetOrder>(), NativeStore.orders(app))
            assertEquals("pause", NativeStore.today(app)!!.state)
        } finally { quiet.stop() }

        // Without a session the worker still returns success but leaves the saved snapshot alone:
        // sales stays "9".
        NativeStore.clearSession(app)
        NativeStore.saveToday(app, "9", "1", "open")
        assertEquals(Result.success(), run(SyncWorker::class.java))
        assertEquals("9", NativeStore.today(app)!!.sales)
    }

    /**
     * Scheduling twice must leave one entry under "orderly-widget-sync"; MainActivity relies on
     * this by scheduling on every start.
     */
    @Test fun scheduleKeepsOnePeriodicJobAndCancelStopsIt() {
        SyncWorker.schedule(app)
        SyncWorker.schedule(app)
        val wm = WorkManager.getInstance(app)
        assertEquals(1, wm.getWorkInfosForUniqueWork("orderly-widget-sync").get().size)
        // Cancel keeps the unique work as a CANCELLED entry rather than removing it, so single()
        // still finds exactly one.
        SyncWorker.cancel(app)
        assertEquals(WorkInfo.State.CANCELLED, wm.getWorkInfosForUniqueWork("orderly-widget-sync").get().single().state)
    }

    @Test fun acceptMarksTheOrderAcceptedOrSaysItWasNot() {
        // The result card is tagged "done:" plus the uuid, and the server's own status confirms
        // the accept reached it.
        run(AcceptWorker::class.java, "order_uuid" to "a1f0c3d2-0001", "title" to "Order #1041", "push_id" to "p1")
        assertEquals("accepted", pos.status("a1f0c3d2-0001"))
        assertEquals("Accepted", Host.cardText("done:a1f0c3d2-0001"))

        // An unknown uuid gets a reply whose code isn't 1, so the card reports the order as not
        // accepted.
        run(AcceptWorker::class.java, "order_uuid" to "nope", "title" to "Order #9", "push_id" to "p2")
        assertEquals("Not accepted. Tap to open the order.", Host.cardText("done:nope"))
    }

    @Test fun ackReachesThePosAndIsRetriedWhileItIsDown() {
        assertEquals(Result.success(), run(AckWorker::class.java, "push_id" to "push-77"))
        assertEquals(listOf("push-77"), pos.pushIds)
        // With the server down Api.post returns null, which AckWorker turns into Result.retry.
        pos.stop()
        assertEquals(Result.retry(), run(AckWorker::class.java, "push_id" to "push-78"))
    }

    @Test fun apiGivesNullForAnUnreachableServerAndA401() {
        // Binding port 0 and closing the socket leaves a port with nothing listening; Api catches
        // the failed connect and returns null.
        val closed = ServerSocket(0).use { it.localPort }
        assertNull(Api.get("https://127.0.0.1:$closed", "standin-token", "fetchDashboardData"))
        // A wrong token gets a status outside 200..299, so Api returns null without reading the
        // body.
        assertNull(Api.get(pos.base, "wrong", "fetchDashboardData"))
        assertTrue(Api.get(pos.base, "standin-token", "fetchDashboardData")!!.optInt("code") == 1)
    }
}
