/*
 * Room generates this insert; as a suspend function it must be called from a coroutine, and each
 * call adds every row it is given.
 */
package com.alvalix.sundry_market_clock.data.local.db.dao

import androidx.room.Dao
import androidx.room.Insert
import com.alvalix.sundry_market_clock.data.model.db.Attendance

@Dao
interface AttendanceDao {

    @Insert
    suspend fun insertAll(vararg attendances: Attendance)
}
