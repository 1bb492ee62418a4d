package com.alvalix.sundry_market_clock.data.model.api.response

import com.alvalix.sundry_market_clock.data.model.api.Location

/**
 * Response from location endpoint
 */
data class LocationResponse(
    val data: List<Location>
)
