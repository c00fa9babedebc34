/*
 * Receives the Accept taps of the ring, the accept screen and the push card's advance button.
 * The ring gives way to an "Accepting…" card, then the accept runs as background work: the test
 * order's through TestAcceptWorker, a real order's through AcceptWorker.
 */
package com.brameto.manager.nativeext

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ActionReceiver : BroadcastReceiver() {

    override fun onReceive(c: Context, i: Intent) {
        val test = when (i.action) {
            "com.brameto.manager.ACCEPT", "com.brameto.manager.ADVANCE" -> false
            "com.brameto.manager.TEST_ACCEPT" -> true
            else -> return
        }
        val uuid = i.getStringExtra("order_uuid").orEmpty()
        val title = i.getStringExtra("title").orEmpty()
        OrderAlerts.working(c, uuid, title)
        BehaviourWork.accept(c, test, uuid, title, i.getStringExtra("push_id").orEmpty())
    }
}
