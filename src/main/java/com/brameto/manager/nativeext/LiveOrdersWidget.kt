/*
 * Supplies the content of the Live Orders home-screen widget. Each update reads the stored orders
 * once, then hands that snapshot to OrdersContent inside the Glance theme.
 */
package com.brameto.manager.nativeext

import android.content.Context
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
        // Orders are read before provideContent, so the composition keeps showing this snapshot
        // until the next update.
        val orders = NativeStore.orders(context)
        provideContent { GlanceTheme { OrdersContent(orders) } }
    }
}
