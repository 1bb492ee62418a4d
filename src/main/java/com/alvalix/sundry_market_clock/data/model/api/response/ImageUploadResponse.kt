package com.alvalix.sundry_market_clock.data.model.api.response

/**
 * Response from image upload endpoints
 */
data class ImageUploadResponse(
    val imageUrl: String,
    val accountPreference: String
)
