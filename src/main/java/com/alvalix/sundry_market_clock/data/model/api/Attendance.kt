/*
 * Pairs a staff identifier with that staff member's full name for attendance.
 */
package com.alvalix.sundry_market_clock.data.model.api

data class Attendance(
	val staffId: String,
	val fullName: String
)
