/*
 * Runs a queued attendance request in the background. doWork reads a request type from the
 * worker's input data and dispatches to a clock-in or clock-out routine. Each routine pulls its
 * own fields from that same input data and passes them to ApiService.
 */
package com.alvalix.sundry_market_clock.work

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.alvalix.sundry_market_clock.data.remote.ApiService

class AttendanceWorker (ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    /**
     * These keys must match the ones the enqueuing code used to build the input data, or the
     * lookups return null.
     */
    private val WORK_KEY_REQUEST_TYPE = "work_key_request_type"
    private val WORK_KEY_STAFF_CODE = "work_key_staffcode"
    private val WORK_KEY_ACCOUNT = "work_key_account"
    private val WORK_KEY_TOKEN = "work_key_token"
    private val WORK_KEY_IMAGE_URI = "work_key_image"
    private val WORK_KEY_CLOCK_IN_TIME = "work_key_clock_in_time"
    private val WORK_KEY_CLOCK_OUT_TIME = "work_key_clock_out_time"
    private val apiService = ApiService(applicationContext)

    override fun doWork(): Result {
        // Execute the request based on requestType parameter
        val requestType = inputData.getString(WORK_KEY_REQUEST_TYPE)
        // Any throwable becomes Result.failure(), so WorkManager marks the work failed rather than
        // retrying it.
        try {
            requestType?.let{
                when(requestType){
                    "clockIn" -> offlineClockIn()
                    "clockOut" -> offlineClockOut()
                }
            }
            // This is also reached when the type is null or unrecognised, so that input reports
            // success without any API call.
            return Result.success()
        } catch (t: Throwable) {
            // Notify caller of failure
            return Result.failure()
        }
    }

    private fun offlineClockIn() {
        val token = inputData.getString(WORK_KEY_TOKEN)
        val account = inputData.getString(WORK_KEY_ACCOUNT)
        val staffCode = inputData.getString(WORK_KEY_STAFF_CODE)
        val imageURI = inputData.getString(WORK_KEY_IMAGE_URI)
        val clockInTime = inputData.getString(WORK_KEY_CLOCK_IN_TIME)
        // A missing staff code, image or time throws here, and doWork turns that into failure.
        apiService.clockInOffline(staffCode!!, imageURI!!, clockInTime!!)
    }

    private fun offlineClockOut(){
        val token = inputData.getString(WORK_KEY_TOKEN)
        val account = inputData.getString(WORK_KEY_ACCOUNT)
        val staffCode = inputData.getString(WORK_KEY_STAFF_CODE)
        val clockOutTime = inputData.getString(WORK_KEY_CLOCK_OUT_TIME)
        // A missing staff code or clock-out time throws here, with the same failure outcome.
        apiService.clockOutOffline(staffCode!!, clockOutTime!!)
    }
}
