/*
 * Pairs one face identifier with its list of Candidates entries, compared by value.
 */
package com.alvalix.sundry_market_clock.data.model.face

data class FaceIdentificationResponse(
    val faceId: String,
    val candidates: List<Candidates>
)
