/*
 * Carries a notification's title, body and success flag for sendNotification.
 */
package com.alvalix.sundry_market_clock.data.model.other

data class Notification(
    val title: String,
    val body: String,
    val success: Boolean
)
