/*
 * Gives the attendance screens one entry point for server calls and for queued offline attendance.
 * The online methods pass through to an AttendanceRepository built in init from the app database's
 * dao, and return its results as read-only LiveData. The offline methods pack their arguments into
 * WorkManager input data under the WORK_KEY strings. They then enqueue an AttendanceWorker request
 * that waits for a connected network. The view model also holds an employee LiveData and formats
 * the current time as a string.
 */
package com.alvalix.sundry_market_clock.ui.attendance

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.alvalix.sundry_market_clock.data.local.db.AppDatabase
import com.alvalix.sundry_market_clock.data.model.api.Employee
import com.alvalix.sundry_market_clock.data.model.api.response.AttendanceResponse
import com.alvalix.sundry_market_clock.data.repository.AttendanceRepository
import com.alvalix.sundry_market_clock.work.AttendanceWorker
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import okhttp3.Response

class AttendanceViewModel(application: Application) : AndroidViewModel(application) {
    private val attendanceRepository: AttendanceRepository

    /**
     * Obtained from the application, so queued work is not tied to this view model or the screen
     * that created it.
     */
    private val attendanceWorkManager: WorkManager = WorkManager.getInstance(application)

    /**
     * Keys for the worker's input data; the worker can find values only under these exact strings,
     * so renaming one here breaks that hand-off.
     */
    private val WORK_KEY_IMAGE_URI: String = "work_key_image"
    private val WORK_KEY_STAFF_CODE: String = "work_key_staffcode"
    private val WORK_KEY_TOKEN: String = "work_key_token"
    private val WORK_KEY_ACCOUNT: String = "work_key_account"
    private val WORK_KEY_CLOCK_IN_TIME: String = "work_key_clock_in_time"
    private val WORK_KEY_CLOCK_OUT_TIME: String = "work_key_clock_out_time"
    private val WORK_KEY_REQUEST_TYPE: String = "work_key_request_type"

    init {
        // Built here rather than passed in, so each view model gets its own repository and,
        // through it, its own ApiService.
        val attendanceDao = AppDatabase.getDatabase(application).attendanceDao()
        attendanceRepository = AttendanceRepository(attendanceDao, application)
    }

    private var employee = MutableLiveData<Employee>()

    fun getEmployee(): MutableLiveData<Employee> {
        return employee
    }

    /**
     * Replaces the LiveData object itself rather than posting a value, so observers attached to
     * the old object see no later updates.
     */
    fun setEmployee(employee: MutableLiveData<Employee>) {
        this.employee = employee
    }


    /**
     * The repository returns MutableLiveData; typing it as LiveData keeps callers from posting
     * into it.
     */
    fun uploadImage(image: File): LiveData<String> {
        return attendanceRepository.uploadImage(image)
    }

    fun clockInAutomatic(imageUrl: String):LiveData<Pair<Response, AttendanceResponse?>> {
        return attendanceRepository.clockInAutomatic(imageUrl)
    }
    fun clockOutAutomatic(imageUrl: String): LiveData<Pair<Response, AttendanceResponse?>> {
        return attendanceRepository.clockOutAutomatic(imageUrl)
    }

    fun clockInWithStaffCode(staffCode: String, imageUrl: String): LiveData<Pair<Response, AttendanceResponse?>> {
        return attendanceRepository.clockInWithStaffCode(staffCode, imageUrl)
    }
    fun clockOutWithStaffCode( staffCode: String,imageUrl: String): LiveData<Pair<Response, AttendanceResponse?>> {
        return attendanceRepository.clockOutWithStaffCode(staffCode, imageUrl)
    }

    fun enroll(staffCode: String, imageUrl: String): LiveData<Pair<Response, AttendanceResponse?>> {
        return attendanceRepository.enroll(staffCode, imageUrl)
    }

    /**
     * Only staffCode, image and timeIn go into the job; latitude, longitude and address are not
     * queued.
     */
    internal fun offlineClockIn(
        staffCode: String,
        image: File,
        timeIn: String,
        latitude: String,
        longitude: String,
        address: String
    ) {
        // The network constraint holds the job until a connection exists; the request then runs
        // AttendanceWorker with the input data built below.
        val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        val attendanceWork = OneTimeWorkRequest.Builder(AttendanceWorker::class.java)
            .setInputData(createInputDataForUriOfflineClockIn(staffCode, image, timeIn)).setConstraints(constraints).build()
        attendanceWorkManager
            .beginUniqueWork("ATTENDANCE_CLOCK", ExistingWorkPolicy.REPLACE, OneTimeWorkRequest.from(
                AttendanceWorker::class.java))
        attendanceWorkManager.enqueue(attendanceWork)
    }

    /**
     * No image is queued for clock-out: only staffCode and timeOut go into the job, and latitude,
     * longitude and address are not used.
     */
    internal fun offlineClockOut(
        staffCode: String,
        timeOut: String,
        latitude: String,
        longitude: String,
        address: String
    ) {
        val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        val attendanceWork = OneTimeWorkRequest.Builder(AttendanceWorker::class.java)
            .setInputData(createInputDataForUriOfflineClockOut(staffCode, timeOut)).setConstraints(constraints).build()
        attendanceWorkManager
            .beginUniqueWork("ATTENDANCE_CLOCK", ExistingWorkPolicy.REPLACE, OneTimeWorkRequest.from(
                AttendanceWorker::class.java))
        attendanceWorkManager.enqueue(attendanceWork)
    }

    private fun createInputDataForUriOfflineClockIn(staffCode: String, imageFile: File, timeIn: String): Data {
        val builder = Data.Builder()
        builder.putString(WORK_KEY_IMAGE_URI, imageFile.path)
        builder.putString(WORK_KEY_STAFF_CODE, staffCode)
        builder.putString(WORK_KEY_CLOCK_IN_TIME, timeIn)
        // The type string lets one worker class receive both kinds of job; the clock-out payload
        // uses "clockOut" and carries no image path.
        builder.putString(WORK_KEY_REQUEST_TYPE, "clockIn")
        return builder.build()
    }

    private fun createInputDataForUriOfflineClockOut(staffCode: String, timeOut: String): Data {
        val builder = Data.Builder()
        builder.putString(WORK_KEY_CLOCK_OUT_TIME, timeOut)
        builder.putString(WORK_KEY_STAFF_CODE, staffCode)
        builder.putString(WORK_KEY_REQUEST_TYPE, "clockOut")
        return builder.build()
    }

    fun getCurrentDateTime(): String {
        // The pattern uses 24-hour HH and the device's default time zone, so 2:05:09 PM gives a
        // time part of 14:05:09. A new SimpleDateFormat is created on each call.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val c = Calendar.getInstance()
        return sdf.format(c.time)
    }
}
