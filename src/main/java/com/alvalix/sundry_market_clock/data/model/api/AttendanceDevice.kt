/*
 * Describes a registered attendance device and its placement; only the location address may be
 * null.
 */
package com.alvalix.sundry_market_clock.data.model.api

data class AttendanceDevice(
	val companyAccessCode: String,
	val userName: String,
	val deviceId: String,
	val jobLocation: String,
	val locationAddress: String?,
	val status: String
)
