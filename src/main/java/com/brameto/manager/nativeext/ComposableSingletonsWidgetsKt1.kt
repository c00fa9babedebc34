/*
 * Draws the single line of text shown when the Live Orders widget has no orders, coloured with the
 * theme's onSurface colour.
 */
package com.brameto.manager.nativeext

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceTheme
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle

/** Empty state text of the Live Orders widget. */
@Composable
internal fun NoLiveOrdersText() {
    Text("No live orders", style = TextStyle(color = GlanceTheme.colors.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Medium))
}
