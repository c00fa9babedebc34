/*
 * Renders two home-screen widgets with Glance: a daily sales summary and a short list of live
 * orders. Each picks its layout by comparing the current widget size against the breakpoints
 * below. TodayContent takes optional TodayData and shows a prompt when it is null. OrdersContent
 * trims its list to as many cards as fit and draws each one through OrderRow, and every tap opens
 * the app at a route built by Links. updateAllWidgets asks both widget classes to re-render all
 * their placed instances, and it suspends, so it must run inside a coroutine.
 */
package com.brameto.manager.nativeext

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.action.clickable
import androidx.glance.appwidget.appWidgetBackground
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.updateAll
import androidx.glance.background
import androidx.glance.color.ColorProvider
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle

// Size breakpoints compared against LocalSize to pick a layout.
val SMALL = DpSize(110.dp, 110.dp)
/**
 * Only the width of WIDE is read, so any widget at least 250dp wide counts as wide, whatever its
 * height.
 */
val WIDE = DpSize(250.dp, 110.dp)
/**
 * Only the height of TALL is read, so any widget 180dp or taller gets three order cards, whatever
 * its width.
 */
val TALL = DpSize(250.dp, 180.dp)

// Outer surface corners follow the launcher on API 31+.
private fun GlanceModifier.widgetCorners() =
    if (android.os.Build.VERSION.SDK_INT >= 31) {
        cornerRadius(android.R.dimen.system_app_widget_background_radius)
    } else {
        // Older releases have no system radius, so a fixed 20dp is used instead.
        cornerRadius(20.dp)
    }

// Inner blocks use a corner a step tighter than the outer.
private fun GlanceModifier.innerCorners() =
    if (android.os.Build.VERSION.SDK_INT >= 31) {
        cornerRadius(android.R.dimen.system_app_widget_inner_radius)
    } else {
        // The 12dp fallback keeps inner cards 8dp tighter than the 20dp outer fallback.
        cornerRadius(12.dp)
    }

/**
 * Shows a label, the sales figure and, when data is present, the order count and shop state;
 * tapping anywhere on the surface opens the dashboard route.
 */
@Composable
fun TodayContent(data: TodayData?) {
    val context = LocalContext.current
    val size = LocalSize.current
    // Only width decides this layout: at 250dp or more, count and state share one row and the
    // sales figure grows from 22sp to 28sp.
    val wide = size.width >= WIDE.width

    // A null or unknown state yields an empty string, and that empty string later suppresses the
    // state text entirely.
    val stateText = when (data?.state) {
        "open" -> "Open now"
        "close" -> "Closed"
        "pause" -> "Paused"
        else -> ""
    }
    // Open and paused each get their own day/night colour pair, which ColorProvider picks by night
    // mode; closed and any other value fall back to the theme's muted text colour.
    val stateColor = when (data?.state) {
        "open" -> ColorProvider(day = Color(0xFF0F5223), night = Color(0xFFB8F0C0))
        "pause" -> ColorProvider(day = Color(0xFF5B4300), night = Color(0xFFFFE08A))
        else -> GlanceTheme.colors.onSurfaceVariant
    }

    Box(
        modifier = GlanceModifier
            .fillMaxSize()
            .appWidgetBackground()
            .widgetCorners()
            .background(GlanceTheme.colors.widgetBackground)
            .clickable(actionStartActivity(Links.intent(context, "/dashboard")))
            .padding(14.dp)
    ) {
        Column(
            modifier = GlanceModifier.fillMaxSize(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "Sales today",
                style = TextStyle(color = GlanceTheme.colors.onSurfaceVariant, fontSize = 12.sp)
            )
            Text(
                text = data?.sales?.ifBlank { "-" } ?: "Open Orderly",
                style = TextStyle(
                    color = GlanceTheme.colors.onSurface,
                    fontSize = if (wide) 28.sp else 22.sp,
                    fontWeight = FontWeight.Bold
                ),
                maxLines = 1
            )
            Spacer(GlanceModifier.height(6.dp))
            // Without data, only the label and prompt are drawn, so nothing below runs on missing
            // fields.
            if (data != null) {
                if (wide) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = "${data.orders} orders",
                            style = TextStyle(
                                color = GlanceTheme.colors.onSurface,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium
                            )
                        )
                        // The 12dp gap is added only together with the state text, so a missing
                        // state leaves no trailing space.
                        if (stateText.isNotEmpty()) {
                            Spacer(GlanceModifier.width(12.dp))
                            Text(
                                text = stateText,
                                style = TextStyle(stateColor, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                            )
                        }
                    }
                } else {
                    // Narrow widgets stack the count and state vertically at a smaller 13sp.
                    Text(
                        text = "${data.orders} orders",
                        style = TextStyle(
                            color = GlanceTheme.colors.onSurface,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium
                        )
                    )
                    if (stateText.isNotEmpty()) {
                        Text(
                            text = stateText,
                            style = TextStyle(stateColor, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                        )
                    }
                }
            }
        }
    }
}

/**
 * Lists the live orders under a header; the header opens the orders route, and each card opens its
 * own order.
 */
@Composable
fun OrdersContent(orders: List<WidgetOrder>) {
    val context = LocalContext.current
    val size = LocalSize.current
    // Tall shows three cards, wide shows two, narrow shows one.
    val max = when {
        // Height is checked first, so a 200×200dp widget gets 3 cards even though it is narrower
        // than WIDE. A 200×120dp widget gets 1 card, and a 300×120dp widget gets 2.
        size.height >= TALL.height -> 3
        size.width < WIDE.width -> 1
        else -> 2
    }
    Column(
        modifier = GlanceModifier
            .fillMaxSize()
            .appWidgetBackground()
            .widgetCorners()
            .background(GlanceTheme.colors.widgetBackground)
            .padding(12.dp)
    ) {
        Text(
            text = "Live orders",
            style = TextStyle(
                color = GlanceTheme.colors.onSurfaceVariant,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            ),
            modifier = GlanceModifier.clickable(
                actionStartActivity(Links.intent(context, "/orders"))
            )
        )
        Spacer(GlanceModifier.height(6.dp))
        // The empty-state box fills the remaining space and is clickable too, so tapping anywhere
        // below the header opens the order list.
        if (orders.isEmpty()) {
            Box(
                modifier = GlanceModifier
                    .fillMaxSize()
                    .clickable(actionStartActivity(Links.intent(context, "/orders"))),
                contentAlignment = Alignment.CenterStart
            ) {
                Text(
                    text = "No live orders",
                    style = TextStyle(color = GlanceTheme.colors.onSurfaceVariant, fontSize = 13.sp)
                )
            }
        } else {
            // take keeps every order when there are fewer than max, and the spacer is placed only
            // between cards, never before the first.
            orders.take(max).forEachIndexed { i, order ->
                if (i > 0) Spacer(GlanceModifier.height(6.dp))
                // Compact uses the same 250dp width test, so a tall but narrow widget shows three
                // cards without customer names.
                OrderRow(order, compact = size.width < WIDE.width)
            }
        }
    }
}

/**
 * Empty state text of the Live Orders widget.
 *
 * Draws the single line of text shown when the Live Orders widget has no orders, coloured with the
 * theme's onSurface colour.
 */
@Composable
internal fun NoLiveOrdersText() {
    Text("No live orders", style = TextStyle(color = GlanceTheme.colors.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Medium))
}

/**
 * Draws one order card, with the number and an optional customer on the left and a status pill on
 * the right; tapping opens that order by its uuid.
 */
@Composable
private fun OrderRow(order: WidgetOrder, compact: Boolean) {
    val context = LocalContext.current
    // StatusStyle maps the raw status to a kind, then to colour pairs; each pair is used as first
    // for day and second for night.
    val kind = StatusStyle.kind(order.statusRaw)
    val bg = StatusStyle.container(kind)
    val fg = StatusStyle.onContainer(kind)
    Row(
        modifier = GlanceModifier
            .fillMaxWidth()
            .innerCorners()
            .background(GlanceTheme.colors.surfaceVariant)
            .clickable(actionStartActivity(Links.order(context, order.uuid)))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The customer name is left out in compact mode.
        Column(modifier = GlanceModifier.defaultWeight()) {
            Text(
                text = "#${order.number}",
                style = TextStyle(
                    color = GlanceTheme.colors.onSurface,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                ),
                maxLines = 1
            )
            if (!compact && order.who.isNotBlank()) {
                Text(
                    text = order.who,
                    style = TextStyle(color = GlanceTheme.colors.onSurfaceVariant, fontSize = 12.sp),
                    maxLines = 1
                )
            }
        }
        // The 8dp gap between the text column and the pill exists only in the roomier layout.
        if (!compact) Spacer(GlanceModifier.width(8.dp))
        Text(
            text = order.statusLabel,
            style = TextStyle(
                ColorProvider(day = fg.first, night = fg.second),
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium
            ),
            modifier = GlanceModifier
                .innerCorners()
                .background(ColorProvider(day = bg.first, night = bg.second))
                .padding(horizontal = 8.dp, vertical = 3.dp),
            maxLines = 1
        )
    }
}

/**
 * Each widget update is wrapped on its own, so a failure in the first does not stop the second,
 * and no error reaches the caller.
 */
suspend fun updateAllWidgets(context: android.content.Context) {
    try { TodayWidget().updateAll(context) } catch (_: Throwable) {}
    try { LiveOrdersWidget().updateAll(context) } catch (_: Throwable) {}
}
