package com.alvalix.sundry_market_clock.data.model.face

/**
 * One person that an identified face may belong to, with the match's confidence.
 */
data class Candidates(
    val personId: String,
    val confidence: Double
)
