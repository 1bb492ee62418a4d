package com.alvalix.sundry_market_clock.data.model.api.response

import com.alvalix.sundry_market_clock.data.model.api.Employee

/**
 * Response from employee endpoint
 */
data class EmployeeResponse(
    val status: Boolean,
    val message: String,
    val data: Employee
)
