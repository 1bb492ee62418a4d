/*
 * Builds an AttendanceRepository from the app database's attendance DAO when the view model is
 * constructed. Staff-code lookups are forwarded to that repository, and its LiveData is returned
 * unchanged to the fragment.
 */
package com.alvalix.sundry_market_clock.ui.enrollment

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.alvalix.sundry_market_clock.data.local.db.AppDatabase
import com.alvalix.sundry_market_clock.data.model.api.Employee
import com.alvalix.sundry_market_clock.data.repository.AttendanceRepository

class EnrollmentViewModel (application: Application) : AndroidViewModel(application) {

    private val attendanceRepository: AttendanceRepository
    var employee = MutableLiveData<Employee>()


    init {
        val attendanceDao = AppDatabase.getDatabase(application).attendanceDao()
        attendanceRepository = AttendanceRepository(attendanceDao, application)
    }

    /**
     * Each call returns whatever the repository produces for that code; nothing is cached or
     * reused here.
     */
    fun getEmployee(staffCode: String): LiveData<Employee?> {
        return attendanceRepository.getEmployeeByStaffCode(staffCode)
    }


}
