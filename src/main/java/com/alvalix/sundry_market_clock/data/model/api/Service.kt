/*
 * Immutable record of one service; its time estimate stays plain text.
 */
package com.alvalix.sundry_market_clock.data.model.api

data class Service(
    val id: Int,
    val title: String,
    val description: String,
    val estimatedServiceTime: String,
    val imageUrl: String
)
