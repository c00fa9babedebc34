/*
 * Maps a raw order status onto one of six buckets, then derives a display label and two colour
 * pairs from that bucket. kind() is the only place that classifies a status. isLive and label both
 * call it, so a spelling added there changes every caller at once.
 */
package com.brameto.manager.nativeext

import androidx.compose.ui.graphics.Color

/**
 * Turns a raw POS order status into a bucket, a short label and a colour pair.
 */
object StatusStyle {

    enum class Kind { NEW, ACCEPTED, PREPARING, IN_KITCHEN, READY, OTHER }

    /**
     * The input is lowercased and trimmed before matching, so " Ready " gives READY. Inner spaces
     * and underscores are not normalised, which is why "in kitchen" and "in_kitchen" are both
     * listed. Any unlisted status falls to OTHER.
     */
    fun kind(raw: String): Kind = when (raw.lowercase().trim()) {
        "placed", "pending", "new" -> Kind.NEW
        "preparing", "kot", "processing" -> Kind.PREPARING
        "accepted", "confirmed" -> Kind.ACCEPTED
        "in kitchen", "in_kitchen" -> Kind.IN_KITCHEN
        "ready_for_pickup", "ready", "ready for pickup", "prepared" -> Kind.READY
        else -> Kind.OTHER
    }

    /** True if the status falls into one of the known live buckets. */
    fun isLive(raw: String): Boolean = kind(raw) != Kind.OTHER

    /** Short human label for a status. */
    fun label(raw: String): String = when (kind(raw)) {
        Kind.NEW -> "New"
        Kind.PREPARING -> "Preparing"
        Kind.ACCEPTED -> "Accepted"
        Kind.IN_KITCHEN -> "In kitchen"
        Kind.READY -> "Ready"
        // An unknown status keeps its raw text, with underscores turned into spaces and only the
        // first character upper-cased. For example, "on_hold" becomes "On hold". The text is not
        // lowercased first, so "ON_HOLD" stays "ON HOLD".
        Kind.OTHER -> raw.replace('_', ' ')
            .replaceFirstChar { it.uppercase() }
    }

    /** Container colour pair per bucket. */
    fun container(k: Kind): Pair<Color, Color> = when (k) {
        Kind.NEW -> Color(0xFFD8E2FF) to Color(0xFF1F4CA8)          // blue
        Kind.PREPARING -> Color(0xFFFFE08A) to Color(0xFF5B4300)    // amber
        Kind.ACCEPTED -> Color(0xFFE3E2E6) to Color(0xFF44474F)     // neutral grey
        Kind.IN_KITCHEN -> Color(0xFFFFDCC2) to Color(0xFF7A3A00)   // orange
        Kind.READY -> Color(0xFFB8F0C0) to Color(0xFF0F5223)        // green
        // OTHER uses the same pair as ACCEPTED, so the two buckets look identical in both colour
        // functions.
        Kind.OTHER -> Color(0xFFE3E2E6) to Color(0xFF44474F)        // neutral grey
    }

    /** On-container colour pair per bucket. */
    fun onContainer(k: Kind): Pair<Color, Color> = when (k) {
        Kind.NEW -> Color(0xFF001A41) to Color(0xFFD8E2FF)
        Kind.PREPARING -> Color(0xFF251A00) to Color(0xFFFFE08A)
        Kind.ACCEPTED -> Color(0xFF1A1B20) to Color(0xFFE3E2E6)
        Kind.IN_KITCHEN -> Color(0xFF2D1600) to Color(0xFFFFDCC2)
        Kind.READY -> Color(0xFF002109) to Color(0xFFB8F0C0)
        Kind.OTHER -> Color(0xFF1A1B20) to Color(0xFFE3E2E6)
    }
}
