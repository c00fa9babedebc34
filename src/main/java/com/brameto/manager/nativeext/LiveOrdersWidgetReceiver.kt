/*
 * Connects the system's app widget broadcasts to LiveOrdersWidget, which renders each update.
 */
package com.brameto.manager.nativeext

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class LiveOrdersWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = LiveOrdersWidget()
}
