/*
 * Any broadcast that arrives cancels the app's notifications through cancelNotifications. The
 * intent is not read, and a missing NotificationManager means nothing happens.
 */
package com.alvalix.sundry_market_clock.receiver

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.alvalix.sundry_market_clock.utility.cancelNotifications

/**
 * Clears the app's attendance notifications.
 */
class SnoozeReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        ContextCompat.getSystemService(context, NotificationManager::class.java)?.cancelNotifications()
    }
}
