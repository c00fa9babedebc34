/*
 * Connects the system's app widget broadcasts to TodayWidget, which renders each update.
 */
package com.brameto.manager.nativeext

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class TodayWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = TodayWidget()
}
