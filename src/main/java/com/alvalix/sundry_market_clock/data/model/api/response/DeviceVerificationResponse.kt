package com.alvalix.sundry_market_clock.data.model.api.response

import com.alvalix.sundry_market_clock.data.model.api.AttendanceDevice

/**
 * Response from device verification endpoint
 */
data class DeviceVerificationResponse(
    val data: AttendanceDevice
)
