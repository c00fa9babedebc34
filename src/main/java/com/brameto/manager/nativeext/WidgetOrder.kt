package com.brameto.manager.nativeext

/** One live order as the Live Orders widget shows it, read from NativeStore's snapshot. */
data class WidgetOrder(val uuid: String, val number: String, val who: String, val statusRaw: String, val statusLabel: String)
