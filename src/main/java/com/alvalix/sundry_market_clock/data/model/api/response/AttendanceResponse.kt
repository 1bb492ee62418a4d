/*
 * Attendance call outcome: a success flag paired with its message text.
 */
package com.alvalix.sundry_market_clock.data.model.api.response

data class AttendanceResponse(
    val success: Boolean,
    val message: String
)
