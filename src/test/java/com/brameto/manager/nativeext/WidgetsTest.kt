package com.brameto.manager.nativeext

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.compose
import com.brameto.manager.Host
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Both home-screen widgets rendered from their real classes through Glance. */
@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    private lateinit var app: Application

    @Before fun start() {
        app = Host.app()
        NativeStore.clearSession(app)
    }

    /** The texts that the widget shows at this size, top to bottom. */
    private fun texts(widget: GlanceAppWidget, width: Int, height: Int): List<String> {
        val views = runBlocking { widget.compose(app, size = DpSize(width.dp, height.dp)) }
        return walk(views.apply(app, FrameLayout(app)))
    }

    private fun walk(v: View?): List<String> = when (v) {
        is TextView -> listOf(v.text.toString()).filter { it.isNotEmpty() && v.visibility == View.VISIBLE }
        is ViewGroup -> (0 until v.childCount).flatMap { walk(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test fun todayShowsTheSnapshotOrThePrompt() {
        for ((state, text) in listOf("open" to "Open now", "close" to "Closed", "pause" to "Paused")) {
            NativeStore.saveToday(app, "3785.75", "5", state)
            assertEquals(listOf("Sales today", "3785.75", "5 orders", text), texts(TodayWidget(), 110, 110))
        }
        NativeStore.clearSession(app)
        assertEquals(listOf("Sales today", "Open Orderly"), texts(TodayWidget(), 250, 110))
    }

    @Test fun liveOrdersShowAsManyAsFitOrTheEmptyState() {
        NativeStore.saveOrders(app, JSONArray(listOf("1041" to "Amina W.", "1043" to "Chloe N.", "1044" to "David K.").map { (id, who) ->
            JSONObject().put("order_uuid", "u$id").put("order_id", id).put("who", who).put("status_raw", "pending")
        }))
        assertEquals(listOf("Live orders", "#1041", "New"), texts(LiveOrdersWidget(), 110, 110))
        assertEquals(listOf("Live orders", "#1041", "Amina W.", "New", "#1043", "Chloe N.", "New"), texts(LiveOrdersWidget(), 250, 110))
        assertEquals(listOf("#1041", "#1043", "#1044"), texts(LiveOrdersWidget(), 250, 180).filter { it.startsWith("#") })
        NativeStore.saveOrders(app, JSONArray())
        assertEquals(listOf("Live orders", "No live orders"), texts(LiveOrdersWidget(), 250, 110))
    }

    /** Runs the main looper, where Glance's sessions draw, until [done], for at most 4 s of its clock. */
    private fun settle(done: () -> Boolean) = repeat(200) {
        if (!done()) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
    }

    /** A placed widget's Glance session outlives one update; what the app saves next must still show. */
    @Test fun placedWidgetsShowWhatIsSavedWhileTheirSessionRuns() {
        val host = shadowOf(AppWidgetManager.getInstance(app))
        for ((id, receiver) in listOf(7 to LiveOrdersWidgetReceiver(), 8 to TodayWidgetReceiver())) {
            host.addBoundWidget(id, AppWidgetProviderInfo().apply { provider = ComponentName(app, receiver.javaClass) })
            // What the receiver does for a placed widget, which starts its session. Robolectric hands an
            // explicit update broadcast to every receiver of that action, so the test does not send one.
            runBlocking { receiver.glanceAppWidget.update(app, GlanceAppWidgetManager(app).getGlanceIdBy(id)) }
            settle { walk(host.getViewFor(id)).isNotEmpty() }
        }
        NativeStore.saveOrders(app, JSONArray().put(JSONObject().put("order_uuid", "u1050").put("order_id", "1050").put("status_raw", "pending")))
        NativeStore.saveToday(app, "25.50", "1", "open")
        runBlocking { updateAllWidgets(app) }
        // The sessions stay well inside their 45 s, so the update reaches the running ones.
        settle { "#1050" in walk(host.getViewFor(7)) && "25.50" in walk(host.getViewFor(8)) }
        assertEquals(listOf("Live orders", "#1050", "New"), walk(host.getViewFor(7)))
        assertEquals(listOf("Sales today", "25.50", "1 orders", "Open now"), walk(host.getViewFor(8)))
    }
}
