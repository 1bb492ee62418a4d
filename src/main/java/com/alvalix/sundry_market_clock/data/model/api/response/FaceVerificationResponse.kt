package com.alvalix.sundry_market_clock.data.model.api.response

/**
 * Response from face verification endpoint
 */
data class FaceVerificationResponse(
    val isIdentical: Boolean, // true if faces match
    val confidence: Double
)
