/*
 * Wraps one person identifier string in a data class, so two instances are equal when their
 * identifiers match.
 */
package com.alvalix.sundry_market_clock.data.model.face

data class PersonResponse(
    val personId: String
)
