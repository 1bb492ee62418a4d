/*
 * Holds an employee's profile, account token and today's schedule as one immutable value.
 */
package com.alvalix.sundry_market_clock.data.model.api

data class Employee(
    val staffCode: String,
    val account: String,
    val position: String,
    val jobLocation: String,
    val email: String,
    val title: String,
    val fullName: String,
    val gender: String,
    val token: String,
    val todaySchedule: TodaySchedule
)
