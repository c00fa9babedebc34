/*
 * Feeds data pushes to OrderlyMessagingService.onMessageReceived and checks what each push type
 * leaves behind: ring cards with Accept and View, a ring summary, tell and coach notes, push cards
 * with buttons, a full-screen intent, an ackPush job and the ORDER_HANDLED broadcast. Cards are
 * found by tag, such as "ring:" plus the uuid, "tell:" plus the topic or "done:" plus the uuid.
 * The session is cleared in setup, so AcceptWorker gets no reply and reports not accepted, while
 * the test order passes through TestAcceptWorker. Background work is driven by awaitWork, which
 * marks each open job's constraints met and polls until every one has finished.
 */
package com.brameto.manager.nativeext

import android.app.ActivityManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.brameto.manager.Host
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy

/** Each path from a data push that FCM hands OrderlyMessagingService. */
@RunWith(RobolectricTestRunner::class)
class PushRoutingTest {
    private lateinit var app: Application
    private lateinit var service: OrderlyMessagingService

    @Before fun start() {
        app = Host.app()
        NativeStore.clearSession(app)
        service = Robolectric.buildService(OrderlyMessagingService::class.java).create().get()
    }

    private fun push(vararg data: Pair<String, String>) {
        // The Bundle of strings becomes the message's data; idling the main looper lets posted
        // main-thread work finish before any assertion.
        service.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } }))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun ring(uuid: String) = push("type" to "order_new", "order_uuid" to uuid, "title" to "Order $uuid", "push_id" to "p-$uuid")

    private fun title(n: Notification?) = n?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()

    private fun route(n: Notification?) = shadowOf(n!!.contentIntent).savedIntent.data.toString()

    private fun tags() = Host.notifications().map { it.tag }.toSet()

    /**
     * Polls at most 100 times, 50 ms apart, so about five seconds in all, and returns as soon as
     * no job tagged with the worker's class name is unfinished.
     */
    private fun awaitWork(worker: Class<*>) {
        val wm = WorkManager.getInstance(app)
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            val open = wm.getWorkInfosByTag(worker.name).get().filter { !it.state.isFinished }
            if (open.isEmpty()) return
            // The phone is online: the work's network constraint is met.
            open.forEach { WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id) }
            Thread.sleep(50)
        }
    }

    @Test fun orderPushRingsWithAcceptAndViewAndEnqueuesTheAck() {
        // The ack is only enqueued here: its network constraint stays unmet until a test marks it
        // met.
        push("type" to "order_new", "order_uuid" to "u1", "title" to "New order #7", "body" to "2 items", "push_id" to "p1")
        val n = Host.card("ring:u1")!!
        assertEquals(OrderAlerts.RING_CHANNEL, n.channelId)
        assertEquals(listOf("Accept", "View"), n.actions.map { it.title.toString() })
        assertEquals("orderly-manager://app/orderview?order_uuid=u1", route(n))
        val ack = WorkManager.getInstance(app).getWorkInfosByTag(AckWorker::class.java.name).get().single()
        assertEquals(WorkInfo.State.ENQUEUED, ack.state)

        // A test push has no uuid and uses the fixed "test" tag, and its card opens the never-miss
        // page.
        push("type" to "order_test", "title" to "Test order")
        assertEquals("orderly-manager://app/never-miss", route(Host.card("ring:test")))

        val before = tags()
        // An order push without a uuid posts nothing, so the set of tags is unchanged.
        push("type" to "order_new", "title" to "No uuid")
        assertEquals(before, tags())
    }

    @Test fun fourRingsStackUnderASummaryAndStandAloneOnceOneIsHandled() {
        // Four rings put every ring card in group "orderly-ring" under a summary titled with the
        // count.
        listOf("a", "b", "c", "d").forEach { ring(it) }
        assertEquals("4 orders waiting", title(Host.card("ring-summary")))
        listOf("a", "b", "c", "d").forEach { assertEquals("orderly-ring", Host.card("ring:$it")!!.group) }

        // Handling one leaves three: the summary goes away and each remaining ring takes its own
        // tag as its group, standing alone.
        push("type" to "order_handled", "order_uuid" to "d")
        assertNull(Host.card("ring-summary"))
        listOf("a", "b", "c").forEach { assertEquals("ring:$it", Host.card("ring:$it")!!.group) }
    }

    @Test fun notesPostOnTheirChannelsByTopicAndTellClearRemovesOnlyTheTell() {
        push("type" to "tell", "topic" to "t1", "title" to "Old", "route" to "/orders/abc?tab=items")
        push("type" to "tell", "topic" to "t1", "title" to "Order ready", "route" to "/orders/abc?tab=items")
        push("type" to "coach", "topic" to "t1", "title" to "Tip")
        val tell = Host.card("tell:t1")
        assertEquals("Order ready", title(tell))
        assertEquals(OrderAlerts.TELL_CHANNEL, tell!!.channelId)
        assertEquals("orderly-manager://app/orders/abc?tab=items", route(tell))
        assertEquals(OrderAlerts.COACH_CHANNEL, Host.card("coach:t1")!!.channelId)
        assertEquals(1, Host.notifications().count { it.tag == "tell:t1" })

        // Clearing the tell leaves the coach note on the same topic in place.
        push("type" to "tell_clear", "topic" to "t1")
        assertNull(Host.card("tell:t1"))
        assertNotNull(Host.card("coach:t1"))
    }

    @Test fun handledCancelsTheRingAndPushCardsAndTellsTheApp() {
        ring("h1")
        // A push card is posted directly so that the handled push can be seen cancelling both it
        // and the ring.
        OrderNotifier.postPush(app, "h1", "Order", "body", null)
        push("type" to "order_handled", "order_uuid" to "h1")
        assertNull(Host.card("ring:h1"))
        assertNull(Host.card("push:h1"))
        val sent = shadowOf(app).broadcastIntents.last()
        assertEquals(OrderAlerts.ORDER_HANDLED to "h1", sent.action to sent.getStringExtra("order_uuid"))
    }

    @Test fun otherTypesInTheBackgroundPostAPushWithTheAdvanceAndOpenButtonsAmongTheFirstTwo() {
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Marking the app's own process as cached makes it count as in the background for this
        // push.
        shadowOf(am).setProcesses(listOf(ActivityManager.RunningAppProcessInfo().apply {
            pid = android.os.Process.myPid(); importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        }))
        // Only the first two actions are considered: "share" gets no button, "open" does, and
        // "advance" comes third, so the card shows just Open.
        push("type" to "order_update", "order_uuid" to "o1", "subject" to "Rider on the way",
            "actions" to """[{"id":"share","label":"Share"},{"id":"open","label":"Open"},{"id":"advance","label":"Ready"}]""")
        val n = Host.card("push:o1")
        assertEquals("Rider on the way", title(n))
        assertEquals(listOf("Open"), n!!.actions.map { it.title.toString() })

        // A bare string array and broken JSON each leave no push card.
        push("type" to "order_update", "order_uuid" to "o2", "actions" to """["advance"]""")
        push("type" to "order_update", "order_uuid" to "o3", "actions" to "[{")
        assertNull(Host.card("push:o2"))
        assertNull(Host.card("push:o3"))
    }

    @Test fun callLikeRingCarriesTheFullScreenScreenWithTheOrder() {
        // ring_like_call makes the ring carry a full-screen intent.
        BehaviourWork.prefs(app).edit().putBoolean("ring_like_call", true).commit()
        // Android 14+ asks the notification service whether the app may use full-screen intents:
        // this one has been granted that.
        val inm = Class.forName("android.app.INotificationManager")
        val service = ReflectionHelpers.getStaticField<Any>(NotificationManager::class.java, "sService")
        // The static service is swapped for a proxy that answers canUseFullScreenIntent with true,
        // and is restored in finally so later tests see the original.
        ReflectionHelpers.setStaticField(NotificationManager::class.java, "sService",
            Proxy.newProxyInstance(inm.classLoader, arrayOf(inm)) { _, m, _ -> m.name == "canUseFullScreenIntent" })
        try { push("type" to "order_new", "order_uuid" to "c1", "title" to "Call me", "body" to "1 item", "push_id" to "pc") }
        finally { ReflectionHelpers.setStaticField(NotificationManager::class.java, "sService", service) }
        val screen = shadowOf(Host.card("ring:c1")!!.fullScreenIntent).savedIntent
        assertEquals(IncomingOrderActivity::class.java.name, screen.component!!.className)
        // The full-screen intent hands all four extras of the order to IncomingOrderActivity.
        assertEquals(listOf("c1", "pc", "Call me", "1 item"), listOf("order_uuid", "push_id", "title", "body").map { screen.getStringExtra(it) })
    }

    @Test fun acceptFromTheRingShowsAcceptingThenTheOutcome() {
        ring("r1")
        // actions[0] is Accept; sending it reaches ActionReceiver, which replaces the ring with an
        // "Accepting…" card before the work runs.
        Host.card("ring:r1")!!.actions[0].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(Host.card("ring:r1"))
        assertEquals("Accepting…", Host.cardText("done:r1"))
        awaitWork(AcceptWorker::class.java)
        // With no session AcceptWorker gets a null reply, so the outcome is not accepted.
        assertEquals("Not accepted. Tap to open the order.", Host.cardText("done:r1"))
    }

    @Test fun acceptFromATestRingRunsTheTestAccept() {
        push("type" to "order_test", "title" to "Test order")
        Host.card("ring:test")!!.actions[0].actionIntent.send()
        awaitWork(TestAcceptWorker::class.java)
        // The test accept stores a pass time above zero and posts a done card for "test" titled
        // "Test passed".
        assertTrue(BehaviourWork.testPassedAt(app) > 0)
        assertEquals("Test passed", title(Host.card("done:test")))
    }
}
