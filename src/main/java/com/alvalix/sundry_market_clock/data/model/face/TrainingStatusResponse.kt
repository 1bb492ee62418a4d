/*
 * Holds a status text, a message, and two date-time values kept as unparsed strings.
 */
package com.alvalix.sundry_market_clock.data.model.face

data class TrainingStatusResponse(
    val status: String,
    val createdDateTime: String,
    val lastActionDateTime: String,
    val message: String,
    )
