/*
 * Routes attendance work to two backends: the local AttendanceDao for storing records, and an
 * ApiService built from the application for every server call. Each server method passes its
 * arguments straight through. It hands back the MutableLiveData that ApiService returns, so the
 * caller observes that object for the result rather than receiving a value. Beyond the two helper
 * instances it creates once per repository, the repository adds no caching or state of its own.
 */
package com.alvalix.sundry_market_clock.data.repository

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.alvalix.sundry_market_clock.data.local.db.dao.AttendanceDao
import com.alvalix.sundry_market_clock.data.model.api.Employee
import com.alvalix.sundry_market_clock.data.model.api.response.AttendanceResponse
import com.alvalix.sundry_market_clock.data.model.api.response.ClockInResponse
import com.alvalix.sundry_market_clock.data.model.db.Attendance
import com.alvalix.sundry_market_clock.data.remote.ApiService
import com.alvalix.sundry_market_clock.utility.NetworkUtility
import java.io.File
import okhttp3.Response

/**
 * Both constructor values are kept for the repository's lifetime, and the application is also used
 * to build the ApiService.
 */
class AttendanceRepository(private val attendanceDao: AttendanceDao, private val application: Application) {

    private val apiService: ApiService = ApiService(application)
    private val networkUtility = NetworkUtility()

    /**
     * Exposes the same ApiService the delegating methods use, so calls made directly on it share
     * that instance.
     */
    fun getApiService(): ApiService {
        return apiService
    }

    fun getNetworkUtility(): NetworkUtility {
        return networkUtility
    }

    /**
     * Suspending, so it must be called from a coroutine. The constructor arguments are positional
     * and must follow the Attendance field order if that class changes.
     */
    suspend fun insert(attendance: Attendance) {
        // Stores a fresh copy of the given record
        attendanceDao.insertAll(
            Attendance(
                attendance.uid,
                attendance.requestType,
                attendance.staffId,
                attendance.dateTime,
                attendance.imagePath,
                attendance.uploaded
            )
        )
    }

    fun getEmployeeByStaffCode(staffCode: String): MutableLiveData<Employee?> {
        return apiService.getEmployee(staffCode)
    }

    fun saveAzurePersonId(staffCode: String, personId: String): MutableLiveData<Boolean> {
        return apiService.addAzurePersonId(staffCode, personId)
    }

    fun updateProfileImage(staffCode: String, imageUrl: String): MutableLiveData<Boolean> {
        return apiService.updateImage(staffCode, imageUrl)
    }

    fun uploadImage(image: File): MutableLiveData<String> {
        return apiService.uploadImage(image)
    }

    /**
     * The pair holds the raw okhttp Response and the body; the body side is nullable, so callers
     * must handle a missing body even when a Response is present.
     */
    fun clockIn(employee: Employee, imageUrl: String): MutableLiveData<Pair<Response, ClockInResponse?>> {
        return apiService.clockIn(employee, imageUrl)
    }

    fun clockInAutomatic(imageUrl: String):  MutableLiveData<Pair<Response, AttendanceResponse?>> {
        return apiService.clockInAutomatic(imageUrl)
    }
    fun clockOutAutomatic(imageUrl: String):  MutableLiveData<Pair<Response, AttendanceResponse?>> {
        return apiService.clockOutAutomatic(imageUrl)
    }

    fun clockInWithStaffCode(staffCode: String, imageUrl: String):  MutableLiveData<Pair<Response, AttendanceResponse?>> {
        return apiService.clockInWithStaffCode(staffCode, imageUrl)
    }
    fun clockOutWithStaffCode(staffCode: String, imageUrl: String):  MutableLiveData<Pair<Response, AttendanceResponse?>> {
        return apiService.clockOutWithStaffCode(staffCode, imageUrl)
    }

    fun enroll(staffCode: String, imageUrl: String):  MutableLiveData<Pair<Response, AttendanceResponse?>> {
        return apiService.enroll(staffCode, imageUrl)
    }

    /**
     * Unlike the clock-in calls, this and verifyClock report an Int instead of a response pair.
     */
    fun clockOut(employee: Employee,timeOut: String): MutableLiveData<Int> {
        return apiService.clockOut(employee, timeOut)
    }

    fun verifyClock(employee: Employee): MutableLiveData<Int> {
        return apiService.verifyClock(employee)
    }
}
