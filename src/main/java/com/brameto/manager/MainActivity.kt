/*
 * The app's Capacitor activity. Besides hosting the web layer, it starts the widget sync, removes
 * the old M-Pesa reader's leftovers and tells OrderAlerts whether the app is on screen.
 */
package com.brameto.manager

import android.os.Bundle
import com.brameto.manager.nativeext.LegacyCleanup
import com.brameto.manager.nativeext.OrderAlerts
import com.brameto.manager.nativeext.SyncWorker
import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // schedule keeps an existing job, and the cleanup is a no-op once clean, so every start
        // may call both.
        SyncWorker.schedule(this)
        LegacyCleanup.forgetMpesaReader(this)
    }

    override fun onResume() {
        super.onResume()
        OrderAlerts.appVisible = true
    }

    override fun onPause() {
        OrderAlerts.appVisible = false
        super.onPause()
    }
}
