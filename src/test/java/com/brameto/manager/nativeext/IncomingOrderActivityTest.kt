/*
 * Drives IncomingOrderActivity under Robolectric with intents that carry order_uuid, title, body,
 * push_id and a test flag. It checks the text the screen shows, the broadcast its Accept button
 * sends, the link its View button starts, and that the screen finishes after each. Every test
 * starts from Host.app, which also empties OrderAlerts' record of recent rings, so no ring from
 * another test carries over. The handled-order case calls OrderAlerts.handled and then idles the
 * main looper, so queued main-thread work has run before the assertions.
 */
package com.brameto.manager.nativeext

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.brameto.manager.Host
import com.brameto.manager.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The full-screen accept screen that a call-like ring opens. */
@RunWith(RobolectricTestRunner::class)
class IncomingOrderActivityTest {
    private lateinit var app: Application

    /**
     * Runs before each test: WorkManager in synchronous test mode, notification permission
     * granted, recent rings cleared.
     */
    @Before fun start() { app = Host.app() }

    /**
     * setup() takes the activity through create, start and resume, so its views exist and can be
     * found when open returns.
     */
    private fun open(uuid: String, title: String, test: Boolean = false): ActivityController<IncomingOrderActivity> =
        Robolectric.buildActivity(IncomingOrderActivity::class.java, order(uuid, title, test)).setup()

    /**
     * push_id comes from the uuid ("a1" gives "p-a1") so the Accept test can check that both
     * extras reach the broadcast; body is the title plus " body".
     */
    private fun order(uuid: String, title: String, test: Boolean) = Intent(app, IncomingOrderActivity::class.java)
        .putExtra("order_uuid", uuid).putExtra("title", title).putExtra("body", "$title body")
        .putExtra("push_id", "p-$uuid").putExtra("test", test)

    private fun IncomingOrderActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test fun showsTheOrderAndALaterOne() {
        val c = open("u1", "New order")
        assertEquals(listOf("New order", "New order body"), listOf(c.get().text(R.id.io_title), c.get().text(R.id.io_body)))
        // newIntent hands a second order to the same running screen; it must redraw title and body
        // instead of keeping the first order.
        c.newIntent(order("u2", "Second order", false))
        assertEquals(listOf("Second order", "Second order body"), listOf(c.get().text(R.id.io_title), c.get().text(R.id.io_body)))
    }

    @Test fun acceptSendsAcceptOrTestAcceptAndCloses() {
        // Both modes share one loop: a real order must broadcast ACCEPT and the test flag
        // TEST_ACCEPT, which ActionReceiver maps to AcceptWorker and TestAcceptWorker.
        for ((test, action) in listOf(false to "com.brameto.manager.ACCEPT", true to "com.brameto.manager.TEST_ACCEPT")) {
            val screen = open("a1", "Order", test).get()
            screen.findViewById<TextView>(R.id.io_accept).performClick()
            // The last broadcast intent is taken as the one the Accept click sent.
            val sent = shadowOf(app).broadcastIntents.last()
            assertEquals(listOf(action, "a1", "p-a1"), listOf(sent.action, sent.getStringExtra("order_uuid"), sent.getStringExtra("push_id")))
            assertTrue(screen.isFinishing)
        }
    }

    @Test fun viewOpensTheOrderOrTheNeverMissPageAndCloses() {
        // A real order opens its orderview link with its uuid; a test order opens the never-miss
        // page whatever its uuid.
        for ((test, route) in listOf(false to "orderly-manager://app/orderview?order_uuid=v1", true to "orderly-manager://app/never-miss")) {
            val screen = open("v1", "Order", test).get()
            screen.findViewById<TextView>(R.id.io_view).performClick()
            assertEquals(route, shadowOf(screen).nextStartedActivity.data.toString())
            assertTrue(screen.isFinishing)
        }
    }

    @Test fun closesWhenItsOwnOrderIsHandledOnly() {
        val screen = open("h1", "Order").get()
        // Handling another uuid must leave this screen open; only its own uuid closes it.
        OrderAlerts.handled(app, "other")
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(screen.isFinishing)
        OrderAlerts.handled(app, "h1")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(screen.isFinishing)
    }
}
