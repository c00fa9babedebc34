/*
 * Supplies the content of the Today home-screen widget. Each update reads the stored snapshot
 * once, then hands it to TodayContent inside the Glance theme.
 */
package com.brameto.manager.nativeext

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.GlanceTheme
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent

/** Home-screen Today widget. Reads NativeStore only and renders with GlanceTheme. */
class TodayWidget : GlanceAppWidget() {

    override val sizeMode: SizeMode.Responsive = SizeMode.Responsive(setOf(SMALL, WIDE))

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val today = NativeStore.today(context)
        provideContent { GlanceTheme { TodayContent(today) } }
    }
}
