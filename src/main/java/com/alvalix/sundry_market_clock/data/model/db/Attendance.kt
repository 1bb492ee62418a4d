package com.alvalix.sundry_market_clock.data.model.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An attendance request kept on the device.
 */
@Entity
data class Attendance(
    @PrimaryKey(autoGenerate = true) val uid: Int,
    val requestType: String,
    val staffId: String,
    val dateTime: String,
    val imagePath: String?,
    val uploaded: Boolean
)
