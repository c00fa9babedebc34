/*
 * Supplies the content of the Live Orders home-screen widget. The composition reads the stored
 * orders again whenever they change, and hands each snapshot to OrdersContent inside the Glance theme.
 */
package com.brameto.manager.nativeext

import android.content.Context
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.DpSize
import androidx.glance.GlanceId
import androidx.glance.GlanceTheme
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent

/**
 * Home-screen Live Orders widget. Reads NativeStore only and renders with GlanceTheme.
 */
class LiveOrdersWidget : GlanceAppWidget() {

    // Responsive sizes; the system picks the one that fits the placed widget.
    override val sizeMode: SizeMode.Responsive = SizeMode.Responsive(setOf(SMALL, WIDE, TALL))

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Orders are watched inside provideContent: an update only recomposes a running session, so
        // a snapshot read once before it would keep showing the list from when the session began.
        provideContent {
            val orders by remember { NativeStore.watch(context, NativeStore::orders) }.collectAsState(NativeStore.orders(context))
            GlanceTheme { OrdersContent(orders) }
        }
    }
}
