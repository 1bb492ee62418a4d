package com.alvalix.sundry_market_clock.data.model.api.response

import com.alvalix.sundry_market_clock.data.model.api.AttendanceDevice

/**
 * Response from the device login and verify endpoints: the device as the server holds it.
 */
data class LoginResponse(
    val success: Boolean,
    val device: AttendanceDevice
)
