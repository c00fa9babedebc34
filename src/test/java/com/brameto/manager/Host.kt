package com.brameto.manager

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.service.notification.StatusBarNotification
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.brameto.manager.nativeext.OrderAlerts
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** What a device does before the app's code runs: WorkManager's startup provider and a granted notification permission. */
object Host {
    fun app(): Application {
        val app = RuntimeEnvironment.getApplication()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // OrderAlerts' record of recent rings lives as long as the process, which here spans tests.
        (ReflectionHelpers.getField<Any>(OrderAlerts, "recent") as MutableMap<*, *>).clear()
        return app
    }

    /** Text of the card showing under this tag, or null when none is. */
    fun cardText(tag: String): String? =
        card(tag)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    fun card(tag: String): Notification? = notifications().firstOrNull { it.tag == tag }?.notification

    fun notifications(): List<StatusBarNotification> =
        (RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .activeNotifications.toList()
}
