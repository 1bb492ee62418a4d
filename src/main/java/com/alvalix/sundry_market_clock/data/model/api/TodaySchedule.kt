/*
 * Holds one day's schedule entry, with date and clock times kept as unparsed strings beside a
 * whole-minute grace period.
 */
package com.alvalix.sundry_market_clock.data.model.api

data class TodaySchedule(
    val id: Int,
    val scheduleId: String,
    val date: String,
    val timeIn: String,
    val timeOut: String,
    val gracePeriodInMinutes: Int,
    val supervisorOne: String,
    val supervisorTwo: String,
    val token: String
)
