/*
 * Links an account to a job location as a plain immutable value.
 */
package com.alvalix.sundry_market_clock.data.model.api

data class Location(
    val account: String,
    val jobLocation: String
)
