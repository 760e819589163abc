package com.ixrevan.app.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/** The notification channel that pushes about challenges and matches are posted on. */
object Notifications {
    const val CHANNEL_ID = "matches"

    fun createChannel(context: Context) {
        // Channels exist from Android 8; creating an existing one again changes nothing.
        if (Build.VERSION.SDK_INT < 26) return
        val channel = NotificationChannel(CHANNEL_ID, "Challenges and matches", NotificationManager.IMPORTANCE_HIGH)
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }
}
