/*
 * Shows one incoming order on a full screen, with buttons to accept it or to open it in the app.
 * The screen appears over the lock screen and turns the display on. Order details arrive as intent
 * extras and are bound on creation and again on every new intent, so the screen shows the latest
 * order. A private broadcast receiver closes the screen when the app reports that same order as
 * handled.
 */
package com.brameto.manager.nativeext

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.brameto.manager.R

/** Full-screen attention screen for a new order. */
class IncomingOrderActivity : AppCompatActivity() {

    /**
     * Uuid of the order now on screen, which the receiver compares against incoming broadcasts. It
     * is empty when the intent carried none.
     */
    private var uuid: String = ""

    private val handled = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) { if (i.getStringExtra("order_uuid") == uuid) finish() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The activity methods for lock-screen display start at API 27, so older versions set the
        // deprecated window flags instead.
        if (Build.VERSION.SDK_INT >= 27) { setShowWhenLocked(true); setTurnScreenOn(true) }
        else @Suppress("DEPRECATION") window.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        )
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_incoming_order)
        // The receiver is not exported, so only broadcasts from this app reach it. It stays
        // registered until onDestroy.
        ContextCompat.registerReceiver(this, handled, IntentFilter(OrderAlerts.ORDER_HANDLED), ContextCompat.RECEIVER_NOT_EXPORTED)
        bind(intent)
    }

    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); setIntent(intent); bind(intent) }

    /**
     * runCatching absorbs the exception that unregisterReceiver throws when the receiver is not
     * registered.
     */
    override fun onDestroy() { runCatching { unregisterReceiver(handled) }; super.onDestroy() }

    private fun bind(i: Intent) {
        uuid = i.getStringExtra("order_uuid").orEmpty()
        val isTest = i.getBooleanExtra("test", false)
        val title = i.getStringExtra("title").orEmpty()
        val body = i.getStringExtra("body").orEmpty()
        val pushId = i.getStringExtra("push_id").orEmpty()
        findViewById<TextView>(R.id.io_title).text = title
        findViewById<TextView>(R.id.io_body).text = body
        findViewById<Button>(R.id.io_accept).setOnClickListener {
            // The accept goes through ActionReceiver, and the test flag picks the action string.
            // The screen closes right after the broadcast is sent.
            sendBroadcast(Intent(this, ActionReceiver::class.java)
                .setAction(if (isTest) "com.brameto.manager.TEST_ACCEPT" else "com.brameto.manager.ACCEPT")
                .putExtra("order_uuid", uuid).putExtra("push_id", pushId)
                .putExtra("title", title).putExtra("body", body))
            finish()
        }
        findViewById<Button>(R.id.io_view).setOnClickListener {
            // Test orders open the never-miss page, and real orders open the order view for the
            // current uuid.
            startActivity(if (isTest) Links.intent(this, "/never-miss") else Links.order(this, uuid))
            finish()
        }
    }
}
