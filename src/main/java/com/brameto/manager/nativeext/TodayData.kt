package com.brameto.manager.nativeext

/**
 * Saved dashboard snapshot for today: sales, order count, store state and an update timestamp.
 */
data class TodayData(val sales: String, val orders: String, val state: String, val updatedAt: Long)
