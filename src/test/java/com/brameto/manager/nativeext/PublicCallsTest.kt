/*
 * Calls the native layer the way the app's other layers do: NativeStore's session and snapshots,
 * OrderNotifier's live card, OrderAlerts.status, NetworkPrinters' LAN scan and LegacyCleanup. Each
 * test sets Robolectric system state by hand, such as permissions, battery optimisation, network
 * link properties and capabilities, files and shared preferences, then checks what the call reads
 * from it. Host.app grants notification permission for every test; two tests deny it afterwards to
 * check the paths without it.
 */
package com.brameto.manager.nativeext

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.os.PowerManager
import com.brameto.manager.Host
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The calls that the app's other layers make into the native layer. */
@RunWith(RobolectricTestRunner::class)
class PublicCallsTest {
    private lateinit var app: Application

    @Before fun start() { app = Host.app() }

    @Test fun sessionStoreKeepsOnlyAnHttpsSessionAndClearsTheSnapshotsWithIt() {
        NativeStore.setSession(app, "https://pos.example/api/", "tok")
        // The trailing slash is stripped; an http base or a blank token makes sessionOrNull return
        // null, which makes the workers skip their calls.
        assertEquals("https://pos.example/api" to "tok", NativeStore.sessionOrNull(app))
        NativeStore.setSession(app, "http://pos.example/api", "tok")
        assertNull(NativeStore.sessionOrNull(app))
        NativeStore.setSession(app, "https://pos.example/api", " ")
        assertNull(NativeStore.sessionOrNull(app))

        NativeStore.saveToday(app, "1", "1", "open")
        // With an empty status the label is built from status_raw: "on_hold" becomes "On hold".
        NativeStore.saveOrders(app, JSONArray().put(JSONObject().put("order_id", "7").put("status_raw", "on_hold").put("status", "")))
        assertEquals("On hold", NativeStore.orders(app).single().statusLabel)
        // Clearing the session also removes the today and orders snapshots.
        NativeStore.clearSession(app)
        assertNull(NativeStore.today(app))
        assertEquals(emptyList<WidgetOrder>(), NativeStore.orders(app))

        // A truncated JSON string written straight into the preferences must read as an empty list
        // rather than throw.
        app.getSharedPreferences("orderly_widget_data", Context.MODE_PRIVATE).edit().putString("orders", "[{\"order_id\":").commit()
        assertEquals(emptyList<WidgetOrder>(), NativeStore.orders(app))
    }

    @Test fun liveCardShowsStepOfTotalUntilDoneAndClears() {
        // Step 2 of 4 shows as progress 2 with max 4 on an ongoing card tagged "live:" plus the
        // uuid.
        OrderNotifier.postLive(app, "l1", "Order #5", "Preparing", 2, 4)
        val n = Host.card("live:l1")!!
        assertEquals(OrderNotifier.LIVE_CHANNEL, n.channelId)
        assertEquals(2 to 4, n.extras.getInt(Notification.EXTRA_PROGRESS) to n.extras.getInt(Notification.EXTRA_PROGRESS_MAX))
        assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)

        // A step past the total is clamped to it (9 of 4 shows 4), and the card is no longer
        // ongoing.
        OrderNotifier.postLive(app, "l1", "Order #5", "Picked up", 9, 4)
        val done = Host.card("live:l1")!!
        assertEquals(4, done.extras.getInt(Notification.EXTRA_PROGRESS))
        assertEquals(0, done.flags and Notification.FLAG_ONGOING_EVENT)

        OrderNotifier.clearLive(app, "l1")
        assertNull(Host.card("live:l1"))
        // A blank uuid posts nothing, and once the permission is denied the next post is dropped
        // too, so no card is left.
        OrderNotifier.postLive(app, " ", "Order", "New", 1, 4)
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        OrderNotifier.postLive(app, "l2", "Order", "New", 1, 4)
        assertEquals(emptyList<Any>(), Host.notifications())
    }

    @Test fun deliveryStatusReportsTheRingChannelAndTheReadings() {
        // ring_like_call is read from BehaviourWork's preferences and reported back as
        // ringLikeCall.
        BehaviourWork.prefs(app).edit().putBoolean("ring_like_call", true).commit()
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        val s = OrderAlerts.status(app)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, s.getInt("ringImportance"))
        assertEquals(Notification.VISIBILITY_PUBLIC, s.getInt("ringLockScreen"))
        // With battery optimisation ignored for the package, batteryOptimized reads false while
        // the other four flags read true.
        assertEquals(listOf(true, true, true, true, false), listOf("ringSound", "ringLikeCall", "canPost", "enabled", "batteryOptimized").map { s.getBoolean(it) })

        // canPost follows the notification permission.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(false, OrderAlerts.status(app).getBoolean("canPost"))
    }

    @Test fun printerScanStaysOnTheOwnLanAndNeedsWifiOrEthernet() {
        val own = NetworkPrinters.candidates("192.0.2.15")
        assertEquals(253, own.size)
        assertEquals(listOf("192.0.2.1", "192.0.2.254"), listOf(own.first(), own.last()))
        assertTrue("192.0.2.15" !in own)

        val cm = app.getSystemService(ConnectivityManager::class.java)
        val net = cm.activeNetwork!!
        shadowOf(cm).setLinkProperties(net, LinkProperties().apply { addLinkAddress(LinkAddress("192.0.2.15/26")) })
        shadowOf(cm).setNetworkCapabilities(net, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        })
        assertEquals(NetworkPrinters.Lan("192.0.2.15", 26), NetworkPrinters.ownLan(app))

        // On a cellular network there is no LAN: nothing is probed.
        shadowOf(cm).setNetworkCapabilities(net, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        })
        // The same link on a cellular transport gives no LAN.
        assertNull(NetworkPrinters.ownLan(app))
        // With no LAN, find returns null and an empty list whatever the other arguments.
        assertEquals(null to emptyList<String>(), runBlocking { NetworkPrinters.find(app, 9100, 200, 1_000, 8) })
    }

    @Test fun legacyCleanupRemovesTheReaderLeftoversAndCanRunAgain() {
        // Each leftover file gets content so its removal can be seen; the shared-preferences file
        // must be gone from disk too.
        val files = listOf("pp_queue.jsonl", "pp_recent.jsonl", "pp_hashes.txt").map { File(app.filesDir, it).apply { writeText("x") } }
        app.getSharedPreferences("orderly_payments_phone", Context.MODE_PRIVATE).edit().putString("k", "v").commit()
        LegacyCleanup.forgetMpesaReader(app)
        assertTrue(files.none { it.exists() })
        assertTrue(!File(app.dataDir, "shared_prefs/orderly_payments_phone.xml").exists())
        assertEquals(null, app.getSharedPreferences("orderly_payments_phone", Context.MODE_PRIVATE).getString("k", null))
        // A second run over already clean data must not throw; MainActivity runs it on every
        // start.
        LegacyCleanup.forgetMpesaReader(app)
    }
}
