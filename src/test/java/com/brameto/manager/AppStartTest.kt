package com.brameto.manager

import android.content.pm.PackageInfo
import androidx.work.WorkManager
import com.brameto.manager.nativeext.Links
import com.brameto.manager.nativeext.OrderAlerts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowWebView

/** Starts the app in its host: from the launcher, then again by an order link (-Dorder.uuid=...). */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun mainActivityOpensTheOrderLinkAndStartsTheSync() {
        val app = Host.app()
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"; versionName = "120.0.6099.0"
        })
        val uuid = System.getProperty("order.uuid") ?: "0f8e2c1a-demo"
        // A first start from the launcher; the order link is the next opening, over the same app data.
        Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).use { it.setup() }
        Robolectric.buildActivity(MainActivity::class.java, Links.order(app, uuid)).use { c ->
            c.setup()
            val route = c.get().intent.data.toString()
            println("MainActivity received $route")
            assertEquals("orderly-manager://app/orderview?order_uuid=$uuid", route)
            assertTrue(OrderAlerts.appVisible)
            assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("orderly-widget-sync").get().size)
            c.pause()
            assertFalse(OrderAlerts.appVisible)
        }
    }
}
