/*
 * One Room database holding the Attendance table, built once per process and shared through
 * getDatabase.
 */
package com.alvalix.sundry_market_clock.data.local.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.alvalix.sundry_market_clock.data.local.db.dao.AttendanceDao
import com.alvalix.sundry_market_clock.data.model.db.Attendance

@Database(entities = [Attendance::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {

    abstract fun attendanceDao(): AttendanceDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        /**
         * The volatile read skips the lock once the database is built, and the second check inside
         * the lock stops two racing callers from building two instances. The application context
         * keeps no activity alive.
         */
        fun getDatabase(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "attendance_database")
                    .build().also { instance = it }
            }
    }
}
