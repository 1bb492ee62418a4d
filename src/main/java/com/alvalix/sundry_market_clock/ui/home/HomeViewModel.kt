/*
 * Gives the home screen an employee lookup by staff code, backed by an AttendanceRepository built
 * over the app database's attendance DAO.
 */
package com.alvalix.sundry_market_clock.ui.home

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.alvalix.sundry_market_clock.data.local.db.AppDatabase
import com.alvalix.sundry_market_clock.data.model.api.Employee
import com.alvalix.sundry_market_clock.data.repository.AttendanceRepository

class HomeViewModel (application: Application) : AndroidViewModel(application) {

    var employee = MutableLiveData<Employee?>()
    private val attendanceRepository = AttendanceRepository(AppDatabase.getDatabase(application).attendanceDao(), application)

    fun getEmployee(staffCode: String): LiveData<Employee?> {

        // Each call replaces the field with the repository's LiveData, so observers attached to an
        // earlier instance do not see later lookups.
        this.employee = attendanceRepository.getEmployeeByStaffCode(staffCode)
        return employee
    }
}
