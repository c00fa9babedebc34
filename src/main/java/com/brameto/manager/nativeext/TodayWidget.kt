/*
 * Supplies the content of the Today home-screen widget. The composition reads the stored snapshot
 * again whenever it changes, and hands it to TodayContent inside the Glance theme.
 */
package com.brameto.manager.nativeext

import android.content.Context
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.glance.GlanceId
import androidx.glance.GlanceTheme
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent

/** Home-screen Today widget. Reads NativeStore only and renders with GlanceTheme. */
class TodayWidget : GlanceAppWidget() {

    override val sizeMode: SizeMode.Responsive = SizeMode.Responsive(setOf(SMALL, WIDE))

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            val today by remember { NativeStore.watch(context, NativeStore::today) }.collectAsState(NativeStore.today(context))
            GlanceTheme { TodayContent(today) }
        }
    }
}
