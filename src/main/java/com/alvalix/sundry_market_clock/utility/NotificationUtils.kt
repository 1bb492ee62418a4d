/*
 * Adds NotificationManager extensions that post an attendance result, clear notifications and
 * vibrate the device. sendNotification chooses a colour and a sound from notification.success and
 * plays that sound at once. It then builds a notification whose tap opens MainActivity and whose
 * "Dismiss" action broadcasts to SnoozeReceiver, and posts it under one fixed ID. The sound URI is
 * kept in a top-level lateinit property, which each call sets before the builder reads it.
 */
package com.alvalix.sundry_market_clock.utility

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

import androidx.core.app.NotificationCompat

import com.alvalix.sundry_market_clock.MainActivity
import com.alvalix.sundry_market_clock.R
import com.alvalix.sundry_market_clock.data.model.other.Notification
import com.alvalix.sundry_market_clock.receiver.SnoozeReceiver

/**
 * One constant ID means each new result replaces the notification still on screen instead of
 * adding another.
 */
private const val NOTIFICATION_ID = 0
private const val REQUEST_CODE = 0
private const val FLAGS = 0
/**
 * Both branches of sendNotification assign this before setSound reads it, so that call never finds
 * it uninitialised.
 */
private lateinit var notificationSound: Uri

fun NotificationManager.sendNotification(
    notification: Notification,
    applicationContext: Context
) {

    var colour = applicationContext.resources.getColor(R.color.colorPrimary)
    if (notification.success) {

        // The result sound plays at once through MediaPlayer, in addition to any channel sound;
        // the player is released when it is done.
        MediaPlayer.create(applicationContext, R.raw.attendance_successful)
            .apply { setOnCompletionListener { it.release() } }.start()
        colour = applicationContext.resources.getColor(R.color.colorSuccess)
        // Builds an android.resource URI from the package name and raw resource id, so the
        // notification can refer to the same file that MediaPlayer plays.
        notificationSound =
                Uri.parse("android.resource://${applicationContext.packageName}/${R.raw.attendance_successful}")
    } else {
        MediaPlayer.create(applicationContext, R.raw.attendance_failed)
            .apply { setOnCompletionListener { it.release() } }.start()
        colour = applicationContext.resources.getColor(R.color.colorError)
        notificationSound =
                Uri.parse("android.resource://${applicationContext.packageName}/${R.raw.attendance_failed}")
    }


    // Create the content intent for the notification, which launches
    // MainActivity
    val contentIntent = Intent(applicationContext, MainActivity::class.java)

    // With FLAG_UPDATE_CURRENT, an existing PendingIntent that has the same request code and
    // intent is reused, with its extras replaced.
    val contentPendingIntent = PendingIntent.getActivity(
        applicationContext,
        REQUEST_CODE,
        contentIntent,
        PendingIntent.FLAG_UPDATE_CURRENT
    )

// A bitmap for the body of the notification.
// Using BigPictureStyle.
    val bigPicture = BitmapFactory.decodeResource(
        applicationContext.resources,
        R.drawable.ic_launcher_foreground
    )

    val bigPictureStyle = NotificationCompat.BigPictureStyle()
        .bigPicture(bigPicture)
        .bigLargeIcon(null)


    val snoozeIntent = Intent(applicationContext, SnoozeReceiver::class.java)

    // With FLAGS set to 0, this broadcast PendingIntent is created with no extra flags.
    val snoozePendingIntent = PendingIntent.getBroadcast(
        applicationContext,
        REQUEST_CODE,
        snoozeIntent,
        FLAGS
    )


    // Build notification
    val builder = NotificationCompat.Builder(
        applicationContext,
        applicationContext.getString(R.string.notification_channel_default_id)
    )

        .setSmallIcon(R.drawable.ic_launcher_foreground)
        .setContentTitle(notification.title)
        .setContentText(notification.body)
        .setContentIntent(contentPendingIntent)
        .setStyle(NotificationCompat.BigTextStyle().bigText(notification.body))
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setColor(colour)
        .setAutoCancel(true)
        .addAction(R.drawable.ic_launcher_foreground, "Dismiss", snoozePendingIntent)
        .setSound(notificationSound)
    // On Android 8.0 and later, the channel's own settings control sound and importance, so
    // setSound and setPriority matter only on older versions.
    notify(NOTIFICATION_ID, builder.build())
}

/**
 * Removes every notification this app has posted, not just the one with NOTIFICATION_ID.
 */
fun NotificationManager.cancelNotifications() {
    cancelAll()
}

fun NotificationManager.clockInSuccessful(
    applicationContext: Context
) {
    // Only the context is used to reach the vibrator; no notification is posted here.
    val vibrator =
        applicationContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    // The one-shot effect lasts 200 ms with default amplitude; older versions vibrate for 500 ms.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))
    } else {
        vibrator.vibrate(500)
    }

}
