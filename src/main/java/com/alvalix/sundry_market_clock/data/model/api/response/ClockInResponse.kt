package com.alvalix.sundry_market_clock.data.model.api.response

/**
 * Response from clock in endpoint
 */
data class ClockInResponse(
    val accountPreference: String
)
