/*
 * Wraps the attendance backend's HTTP endpoints for the app, using the Fast Android Networking
 * library on top of an OkHttp client with long timeouts. Each public method builds a request from
 * its arguments and from device details held in AppPreference, such as the device id, address,
 * latitude, longitude and company access code. It then starts the request and returns a
 * MutableLiveData straight away, which the callback fills in later. Login and device checks also
 * write their results back into AppPreference, and later requests read those values. The
 * networking library must be set up in onCreate before any request is sent.
 */
package com.alvalix.sundry_market_clock.data.remote

import android.app.Application
import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.MutableLiveData
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.OkHttpResponseAndParsedRequestListener
import com.androidnetworking.interfaces.OkHttpResponseListener
import com.androidnetworking.interfaces.ParsedRequestListener
import com.androidnetworking.interfaces.StringRequestListener
import com.google.gson.reflect.TypeToken
import com.alvalix.sundry_market_clock.R
import com.alvalix.sundry_market_clock.data.local.prefs.AppPreference
import com.alvalix.sundry_market_clock.data.model.api.Employee
import com.alvalix.sundry_market_clock.data.model.api.Location
import com.alvalix.sundry_market_clock.data.model.api.response.AttendanceResponse
import com.alvalix.sundry_market_clock.data.model.api.response.ClockInResponse
import com.alvalix.sundry_market_clock.data.model.api.response.DeviceVerificationResponse
import com.alvalix.sundry_market_clock.data.model.api.response.EmployeeResponse
import com.alvalix.sundry_market_clock.data.model.api.response.ImageUploadResponse
import com.alvalix.sundry_market_clock.data.model.api.response.LocationResponse
import com.alvalix.sundry_market_clock.data.model.api.response.LoginResponse
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * Holds the context used for string resources, preferences and toasts. Each endpoint method
 * returns a fresh LiveData per call, so callers must observe the returned instance and not expect
 * a shared one.
 */
class ApiService(
    var context: Context
) : Application() {
    val apiHost: String = context.getString(R.string.host)
    /**
     * Shared by every request for device id, location and company code, which are read when each
     * request is built, not when it completes. login, verifyLogin, verifyDevice and
     * getAboutInformation also write into it.
     */
    val appPreference = AppPreference(context)

    /**
     * AndroidNetworking.initialize must have run before any method below builds a request, because
     * they all go through the library's static builders.
     */
    override fun onCreate() {
        super.onCreate()
        // Connect, read and write each get 120 seconds, so a stalled request can take up to two
        // minutes before its onError runs.
        val okHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(120, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()

        // Setting timeout globally for the network requests:
        AndroidNetworking.initialize(applicationContext, okHttpClient)
    }

    /**
     * Fetches one employee by staff code. The LiveData receives the parsed employee on success and
     * null on failure, so observers must treat null as a failed lookup.
     */
    fun getEmployee(staffCode: String): MutableLiveData<Employee?> {
        Log.d("Staff Code ", staffCode)
        val employeeDetail = MutableLiveData<Employee?>()
        // The braces in "{staffCode}" are not a Kotlin template, because there is no dollar sign.
        // The library replaces them through addPathParameter. The company code here is fixed, not
        // read from preferences, and getResponseOnlyFromNetwork skips any cached response.
        val request =
            AndroidNetworking.get("${apiHost}employee/{staffCode}")
                .addPathParameter("staffCode", staffCode)
                .addQueryParameter("companyAccessCode", "sundryfo")
                .setPriority(Priority.HIGH)
                .getResponseOnlyFromNetwork()
        request.build().getAsObject(
            EmployeeResponse::class.java,
            object : ParsedRequestListener<EmployeeResponse> {
                override fun onResponse(response: EmployeeResponse) {
                    // Uses value, which LiveData only allows on the main thread, while the error
                    // path below uses postValue, which works from any thread.
                    employeeDetail.value = response.data
                    Log.d("Employee response ", response.data.toString())
                }

                override fun onError(anError: ANError?) {
                    // Null here marks a failed lookup, and response.data may also be null on
                    // success, so observers cannot tell the two apart from the value alone.
                    employeeDetail.postValue(null)
                    Log.d("Network Error Body ", anError?.errorBody.toString())
                    Log.d("Network Error Detail", anError?.errorDetail.toString())
                }
            })
        return employeeDetail
    }

    /**
     * Sends a person id for a staff code and reports success as a Boolean. The LiveData starts at
     * false, so observers see false at once and then see true only if the server answers 202.
     */
    fun addAzurePersonId(staffCode: String, personId: String): MutableLiveData<Boolean> {
        val isPersonCreated = MutableLiveData<Boolean>()
        isPersonCreated.value = false
        AndroidNetworking.post("${apiHost}azure/person_id")
            .setPriority(Priority.HIGH)
            .addBodyParameter("staffCode", staffCode)
            .addBodyParameter("personId", personId)
            .build().getAsOkHttpResponse(
                object : OkHttpResponseListener {
                    override fun onResponse(response: Response) {
                        // Only 202 counts as success. A 200 or 201, any other status, or an error
                        // leaves the value at false, so a waiting observer cannot tell "still
                        // pending" from "failed".
                        if (response.code() == 202) {
                            isPersonCreated.value = true
                        }
                    }

                    override fun onError(anError: ANError) {
                        // Errors are only printed, and no value is set, so the LiveData stays
                        // false.
                        anError.printStackTrace()
                    }

                }

            )

        return isPersonCreated
    }

    /**
     * Same pattern as addAzurePersonId: posts a staff code and image URL, starts at false, and
     * becomes true only on a 202 reply.
     */
    fun updateImage(staffCode: String, imageUrl: String): MutableLiveData<Boolean> {
        val isImageUpdated = MutableLiveData<Boolean>()
        isImageUpdated.value = false
        AndroidNetworking.post("${apiHost}image/update")
            .setPriority(Priority.HIGH)
            .addBodyParameter("staffCode", staffCode)
            .addBodyParameter("imageUrl", imageUrl)
            .build().getAsOkHttpResponse(
                object : OkHttpResponseListener {
                    override fun onResponse(response: Response) {
                        if (response.code() == 202) {
                            isImageUpdated.value = true
                        }
                    }

                    override fun onError(anError: ANError) {
                        anError.printStackTrace()
                    }

                }

            )

        return isImageUpdated
    }

    /**
     * Uploads a file as the multipart field "image". The target comes from its own upload_url
     * resource, not from apiHost. The LiveData gets the URL the server returns, or null on
     * failure.
     */
    fun uploadImage(image: File): MutableLiveData<String> {
        val imageURL = MutableLiveData<String>()
        AndroidNetworking.upload(context.getString(R.string.upload_url))
            .setPriority(Priority.HIGH)
            .addMultipartFile("image", image)
            .build().getAsObject(
                ImageUploadResponse::class.java,
                object : ParsedRequestListener<ImageUploadResponse> {
                    override fun onResponse(response: ImageUploadResponse) {
                        // The parsed imageUrl is posted as is, so it may also be null if the
                        // response has no such field.
                        imageURL.postValue(response.imageUrl)
                        Log.d("Upload Image Err ", response.toString())
                    }

                    override fun onError(anError: ANError?) {
                        // Null signals failure. Callers that pass this URL on to clockIn or the
                        // other attendance methods should check it first.
                        imageURL.postValue(null)
                        Log.d("Upload Image Err ", anError?.errorBody.toString())
                        Log.d("Upload Image Err ", anError?.errorDetail.toString())
                    }
                }

            )
        return imageURL
    }

    /**
     * Clocks in a known employee with a captured image URL. The body combines employee fields with
     * the device's stored location and id, and the result pairs the raw HTTP response with the
     * parsed body.
     */
    fun clockIn(employee: Employee, imageUrl: String): MutableLiveData<Pair<Response, ClockInResponse?>> {

        val clockInResponse = MutableLiveData<Pair<Response, ClockInResponse?>>()
        AndroidNetworking.post("${apiHost}clockin")
            .setPriority(Priority.HIGH)
            .addBodyParameter("personId", employee.token)
            .addBodyParameter("staffCode", employee.staffCode)
            .addBodyParameter("account", employee.account)
            .addBodyParameter("imageUrl", imageUrl)
            .addBodyParameter("deviceAddress", appPreference.deviceLocationAddress())
            .addBodyParameter(
                "deviceLatitude", appPreference.deviceLocationLatitude()
            )
            .addBodyParameter(
                "deviceLongitude", appPreference.deviceLocationLongitude()
            )
            .addBodyParameter("deviceId", appPreference.deviceIdentification())
            .build().getAsOkHttpResponseAndParsed(
                TypeToken.get(ClockInResponse::class.java),
                object : OkHttpResponseAndParsedRequestListener<ClockInResponse> {
                    // The parsed body may be null, so observers must decide on success from
                    // okHttpResponse.code() rather than from the parsed object alone.
                    override fun onResponse(okHttpResponse: Response, response: ClockInResponse?) {
                        clockInResponse.value = Pair(okHttpResponse, response)
                    }

                    // On error nothing is set, so observers of this LiveData receive no value at
                    // all for a failed clock-in.
                    override fun onError(anError: ANError?) {
                        Log.d("Upload Image Err ", anError?.errorBody.toString())
                        Log.d("Upload Image Err ", anError?.errorDetail.toString())
                    }
                }

            )
        return clockInResponse
    }

    /**
     * Clocks in without a staff code: only the image, device location, device id and a fixed
     * company code are sent.
     */
    fun clockInAutomatic(imageUrl: String): MutableLiveData<Pair<Response, AttendanceResponse?>> {

        val clockInResponse = MutableLiveData<Pair<Response, AttendanceResponse?>>()
        AndroidNetworking.post("${apiHost}employee/clockin/automatic")
            .setPriority(Priority.HIGH)
            .addBodyParameter("imageUrl", imageUrl)
            .addBodyParameter(
                "deviceAddress", appPreference.deviceLocationAddress()
            )
            .addBodyParameter(
                "deviceLatitude", appPreference.deviceLocationLatitude()
            )
            .addBodyParameter(
                "deviceLongitude", appPreference.deviceLocationLongitude()
            )
            .addBodyParameter("deviceId", appPreference.deviceIdentification())
            .addBodyParameter("companyAccessCode", "sundryfo")
            .build().getAsOkHttpResponseAndParsed(
                TypeToken.get(AttendanceResponse::class.java),
                object : OkHttpResponseAndParsedRequestListener<AttendanceResponse> {
                    override fun onResponse(
                        okHttpResponse: Response,
                        response: AttendanceResponse?
                    ) {
                        Log.d("Clock in Automatic", response.toString())
                        // The raw response is kept alongside the parsed body so that observers can
                        // branch on the HTTP status.
                        clockInResponse.value = Pair(okHttpResponse, response)
                    }

                    override fun onError(anError: ANError?) {
                        // As in clockIn, a failure leaves the LiveData empty rather than posting
                        // null.
                        Log.d("Clock In Automatic Err ", anError?.errorBody.toString())
                        Log.d("CLock In Automatic Err ", anError?.errorDetail.toString())
                    }
                }

            )
        return clockInResponse
    }

    /**
     * Counterpart of clockInAutomatic for the clockout endpoint, with the same body fields and the
     * same fixed company code.
     */
    fun clockOutAutomatic(imageUrl: String): MutableLiveData<Pair<Response, AttendanceResponse?>> {

        val clockOutResponse = MutableLiveData<Pair<Response, AttendanceResponse?>>()
        AndroidNetworking.post("${apiHost}employee/clockout/automatic")
            .setPriority(Priority.HIGH)
            .addBodyParameter("imageUrl", imageUrl)
            .addBodyParameter(
                "deviceAddress", appPreference.deviceLocationAddress()
            )
            .addBodyParameter(
                "deviceLatitude", appPreference.deviceLocationLatitude()
            )
            .addBodyParameter(
                "deviceLongitude", appPreference.deviceLocationLongitude()
            )
            .addBodyParameter("deviceId", appPreference.deviceIdentification())
            .addBodyParameter("companyAccessCode", "sundryfo")
            .build().getAsOkHttpResponseAndParsed(
                TypeToken.get(AttendanceResponse::class.java),
                object : OkHttpResponseAndParsedRequestListener<AttendanceResponse> {
                    override fun onResponse(
                        okHttpResponse: Response,
                        response: AttendanceResponse?
                    ) {
                        // Observers receive the status and parsed body together. A null parsed
                        // body is possible when the server returns no usable JSON.
                        clockOutResponse.value = Pair(okHttpResponse, response)
                    }

                    // Failures only log, so the returned LiveData never emits in that case.
                    override fun onError(anError: ANError?) {
                        Log.d("Upload Image Err ", anError?.errorBody.toString())
                        Log.d("Upload Image Err ", anError?.errorDetail.toString())
                    }
                }

            )
        return clockOutResponse
    }

    /**
     * Clocks in by staff code. Unlike the automatic variant, it takes the company code from
     * preferences, so it relies on login having saved one.
     */
    fun clockInWithStaffCode(
        staffCode: String,
        imageUrl: String
    ): MutableLiveData<Pair<Response, AttendanceResponse?>> {

        val clockInResponse = MutableLiveData<Pair<Response, AttendanceResponse?>>()
        AndroidNetworking.post("${apiHost}employee/clockin")
            .setPriority(Priority.HIGH)
            .addBodyParameter("imageUrl", imageUrl)
            .addBodyParameter("staffCode", staffCode)
            .addBodyParameter(
                "deviceAddress", appPreference.deviceLocationAddress()
            )
            .addBodyParameter(
                "deviceLatitude", appPreference.deviceLocationLatitude()
            )
            .addBodyParameter(
                "deviceLongitude", appPreference.deviceLocationLongitude()
            )
            .addBodyParameter("deviceId", appPreference.deviceIdentification())
            .addBodyParameter("companyAccessCode", appPreference.companyAccessCode())
            .build().getAsOkHttpResponseAndParsed(
                TypeToken.get(AttendanceResponse::class.java),
                object : OkHttpResponseAndParsedRequestListener<AttendanceResponse> {
                    override fun onResponse(
                        okHttpResponse: Response,
                        response: AttendanceResponse?
                    ) {
                        // Set with value, so the callback is expected on the main thread.
                        clockInResponse.value = Pair(okHttpResponse, response)
                    }

                    override fun onError(anError: ANError?) {
                        // On failure the LiveData receives null even though its type argument is a
                        // non-null Pair, so observers must null-check before reading first or
                        // second.
                        clockInResponse.postValue(null)
                        Log.d("Upload Image Err ", anError?.errorBody.toString())
                        Log.d("Upload Image Err ", anError?.errorDetail.toString())
                    }
                }

            )
        return clockInResponse
    }

    /**
     * Same as clockInWithStaffCode but posts to the clockout endpoint. The company code again
     * comes from preferences.
     */
    fun clockOutWithStaffCode(
        staffCode: String,
        imageUrl: String
    ): MutableLiveData<Pair<Response, AttendanceResponse?>> {

        val clockOutResponse = MutableLiveData<Pair<Response, AttendanceResponse?>>()
        AndroidNetworking.post("${apiHost}employee/clockout")
            .setPriority(Priority.HIGH)
            .addBodyParameter("imageUrl", imageUrl)
            .addBodyParameter("staffCode", staffCode)
            .addBodyParameter(
                "deviceAddress", appPreference.deviceLocationAddress()
            )
            .addBodyParameter(
                "deviceLatitude", appPreference.deviceLocationLatitude()
            )
            .addBodyParameter(
                "deviceLongitude", appPreference.deviceLocationLongitude()
            )
            .addBodyParameter("deviceId", appPreference.deviceIdentification())
            .addBodyParameter("companyAccessCode", appPreference.companyAccessCode())
            .build().getAsOkHttpResponseAndParsed(
                TypeToken.get(AttendanceResponse::class.java),
                object : OkHttpResponseAndParsedRequestListener<AttendanceResponse> {
                    override fun onResponse(
                        okHttpResponse: Response,
                        response: AttendanceResponse?
                    ) {
                        clockOutResponse.value = Pair(okHttpResponse, response)
                    }

                    override fun onError(anError: ANError?) {
                        // null marks a failed request. Successful replies always carry a Pair
                        // whose parsed half may still be null.
                        clockOutResponse.postValue(null)
                        Log.d("Upload Image Err ", anError?.errorBody.toString())
                        Log.d("Upload Image Err ", anError?.errorDetail.toString())
                    }
                }

            )
        return clockOutResponse
    }

    /**
     * Enrolls a staff member with an image. It uses the fixed company code, not the stored one,
     * and reports the raw response and parsed body as a pair.
     */
    fun enroll(staffCode: String, imageUrl: String): MutableLiveData<Pair<Response, AttendanceResponse?>> {
        val enrollResponse = MutableLiveData<Pair<Response, AttendanceResponse?>>()
        AndroidNetworking.post("${apiHost}employee/enroll")
            .setPriority(Priority.HIGH)
            .addBodyParameter("imageUrl", imageUrl)
            .addBodyParameter("staffCode", staffCode)
            .addBodyParameter(
                "deviceAddress", appPreference.deviceLocationAddress()
            )
            .addBodyParameter(
                "deviceLatitude", appPreference.deviceLocationLatitude()
            )
            .addBodyParameter(
                "deviceLongitude", appPreference.deviceLocationLongitude()
            )
            .addBodyParameter("deviceId", appPreference.deviceIdentification())
            .addBodyParameter("companyAccessCode", "sundryfo")
            .build().getAsOkHttpResponseAndParsed(
                TypeToken.get(AttendanceResponse::class.java),
                object : OkHttpResponseAndParsedRequestListener<AttendanceResponse> {
                    override fun onResponse(
                        okHttpResponse: Response,
                        response: AttendanceResponse?
                    ) {
                        enrollResponse.value = Pair(okHttpResponse, response)
                    }

                    override fun onError(anError: ANError?) {
                        // As with the staff-code clock methods, failure is signalled by a null
                        // value rather than by an error object.
                        enrollResponse.postValue(null)
                        Log.d("Upload Image Err ", anError?.errorBody.toString())
                        Log.d("Upload Image Err ", anError?.errorDetail.toString())
                    }
                }

            )
        return enrollResponse
    }

    /**
     * Sends a clock-in taken earlier, with the caller's timeIn passed as actualTimeIn so the
     * server records that time rather than the moment of upload.
     */
    fun clockInOffline(
        staffCode: String,
        imageUrl: String,
        timeIn: String
    ): MutableLiveData<AttendanceResponse> {
        val attendanceResponse = MutableLiveData<AttendanceResponse>()
        // The builder is kept in a variable so the company code can be looked up before the
        // remaining body fields are added.
        val request = AndroidNetworking.post("${apiHost}offline/clockin")
            .setPriority(Priority.HIGH)
            .addBodyParameter("staffCode", staffCode)
        // A new AppPreference is built here instead of using the shared appPreference field,
        // though both read through the same context.
        val response = AppPreference(context).loginInformation()
        // Comes from the stored login response. If no login was saved or it has no device, this is
        // null.
        val companyAccessCode = response?.device?.companyAccessCode
        request.addBodyParameter("companyAccessCode", companyAccessCode)
        request.addBodyParameter("imageUrl", imageUrl)
            .addBodyParameter("actualTimeIn", timeIn)
            .addBodyParameter(
                "deviceAddress", appPreference.deviceLocationAddress()
            )
            .addBodyParameter(
                "deviceLatitude", appPreference.deviceLocationLatitude()
            )
            .addBodyParameter(
                "deviceLongitude", appPreference.deviceLocationLongitude()
            )
            .addBodyParameter("deviceId", appPreference.deviceIdentification())
            .build().getAsObject(
                AttendanceResponse::class.java,
                object : ParsedRequestListener<AttendanceResponse> {
                    // getAsObject reports a non-null parsed body on success. The LiveData stays
                    // empty when the request fails.
                    override fun onResponse(response: AttendanceResponse) {
                        Log.d("Offline clockIn", response.toString())
                        attendanceResponse.value = response
                    }

                    override fun onError(anError: ANError?) {
                        Log.d("Offline clockIn Err", anError?.errorBody.toString())
                        Log.d("Offline Image Err ", anError?.errorDetail.toString())
                    }
                }
            )
        return attendanceResponse
    }

    /**
     * Sends a clock-out with an explicit actualTimeOut and publishes only the HTTP status code, so
     * observers compare numbers such as 202 themselves.
     */
    fun clockOut(employee: Employee,timeOut: String): MutableLiveData<Int> {
        val clockOutResponse = MutableLiveData<Int>()
        val isClockedOut = MutableLiveData<Boolean>(false)
        AndroidNetworking.post("${apiHost}clockout")
            .setPriority(Priority.HIGH)
            .addBodyParameter("staffCode", employee.staffCode)
            .addBodyParameter("actualTimeOut", timeOut)
            .addBodyParameter(
                "deviceAddress", appPreference.deviceLocationAddress()
            )
            .addBodyParameter(
                "deviceLatitude", appPreference.deviceLocationLatitude()
            )
            .addBodyParameter(
                "deviceLongitude", appPreference.deviceLocationLongitude()
            )
            .addBodyParameter("deviceId", appPreference.deviceIdentification())
            .build().getAsOkHttpResponse(
                object : OkHttpResponseListener {
                    override fun onResponse(response: Response) {
                        // Any status the library treats as a response is published, for example
                        // 202 becomes 202. Failures reach onError instead and publish nothing.
                        clockOutResponse.value = response.code()
                        Log.d("Clock-out Response", response.toString())
                        if (response.code() == 202) {
                            isClockedOut.postValue(true)
                        }
                    }

                    // No code is published here, so observers waiting on a number get no value
                    // when the request fails.
                    override fun onError(anError: ANError) {
                        anError.printStackTrace()
                        Log.d("Clock-out Err", anError.errorDetail.toString())
                        Log.d("Clock-out Err", anError.errorBody.toString())
                    }

                }
            )

        return clockOutResponse
    }

    /**
     * Offline counterpart of clockOut. It posts to the offline path with the same fields and also
     * publishes just the status code.
     */
    fun clockOutOffline(staffCode: String, timeOut: String): MutableLiveData<Int> {
        val clockOutResponse = MutableLiveData<Int>()
        val isClockedOut = MutableLiveData<Boolean>(false)
        AndroidNetworking.post("${apiHost}offline/clockout")
            .setPriority(Priority.HIGH)
            .addBodyParameter("staffCode", staffCode)
            .addBodyParameter("actualTimeOut", timeOut)
            .addBodyParameter(
                "deviceAddress", appPreference.deviceLocationAddress()
            )
            .addBodyParameter(
                "deviceLatitude", appPreference.deviceLocationLatitude()
            )
            .addBodyParameter(
                "deviceLongitude", appPreference.deviceLocationLongitude()
            )
            .addBodyParameter("deviceId", appPreference.deviceIdentification())
            .build().getAsOkHttpResponse(
                object : OkHttpResponseListener {
                    override fun onResponse(response: Response) {
                        Log.d("Offline clockOut", response.toString())
                        // Uses postValue, so the code is delivered on the main thread later, even
                        // if this callback runs elsewhere.
                        clockOutResponse.postValue(response.code())
                        if (response.code() == 202) {
                            isClockedOut.postValue(true)

                        }
                    }

                    override fun onError(anError: ANError) {
                        anError.printStackTrace()
                        Log.d("Offline clockOut Err", anError.errorBody.toString())
                    }

                }
            )

        return clockOutResponse
    }

    /**
     * Sends staff code and device id and publishes the status code, leaving the caller to read
     * what each code means.
     */
    fun verifyClock(employee: Employee): MutableLiveData<Int> {
        val verifyClockResponse = MutableLiveData<Int>()
        AndroidNetworking.post("${apiHost}verify_clock")
            .setPriority(Priority.HIGH)
            .addBodyParameter("staffCode", employee.staffCode)
            .addBodyParameter("deviceId", appPreference.deviceIdentification())
            .build().getAsOkHttpResponse(
                object : OkHttpResponseListener {
                    override fun onResponse(response: Response) {
                        // Only responses reach this point. A failed request leaves the LiveData
                        // without a value.
                        verifyClockResponse.value = response.code()
                        Log.d("Verify Clock Response ", response.toString())
                    }

                    override fun onError(anError: ANError) {
                        anError.printStackTrace()
                        Log.d("Verify Clock Error ", anError.errorBody.toString())
                        Log.d("Verify Clock Error ", anError.errorDetail.toString())
                    }

                }
            )

        return verifyClockResponse
    }

    /**
     * Fetches the list of job locations with a plain GET, parsed into LocationResponse.
     */
    fun getJobLocation(): MutableLiveData<List<Location>> {
        val locations = MutableLiveData<List<Location>>()
        val request =
            AndroidNetworking.get("${apiHost}locations")
                .setPriority(Priority.HIGH)
        request.build().getAsObject(
            LocationResponse::class.java,
            object : ParsedRequestListener<LocationResponse> {
                override fun onResponse(response: LocationResponse) {
                    // The list is taken from response.data as is and may be empty or null if the
                    // server returns no data.
                    locations.value = response.data
                }

                // Errors only log, so an observer waiting for locations sees nothing rather than
                // an empty list.
                override fun onError(anError: ANError?) {
                    Log.d("Upload Image Err ", anError?.errorBody.toString())
                    Log.d("Upload Image Err ", anError?.errorDetail.toString())
                }
            })
        return locations
    }

    /**
     * Registers this device under an account, device name and job location, along with its stored
     * id and location, and publishes the status code.
     */
    fun registerDevice(account: String,deviceName:String,jobLocation: String): MutableLiveData<Int> {
        val registerDeviceResponse = MutableLiveData<Int>()
        AndroidNetworking.post("${apiHost}device/register")
            .setPriority(Priority.HIGH)
            .addBodyParameter("account", account)
            .addBodyParameter("deviceName", deviceName)
            .addBodyParameter(
                "deviceId", appPreference.deviceIdentification()
            )
            .addBodyParameter("jobLocation", jobLocation)
            .addBodyParameter(
                "locationAddress", appPreference.deviceLocationAddress()
            )
            .addBodyParameter(
                "deviceLatitude", appPreference.deviceLocationLatitude()
            )
            .addBodyParameter(
                "deviceLongitude", appPreference.deviceLocationLongitude()
            )
            .build().getAsOkHttpResponse(
                object : OkHttpResponseListener {
                    override fun onResponse(response: Response) {
                        // The whole outcome is reduced to the status code, so the caller reads
                        // success or rejection from that number.
                        registerDeviceResponse.value = response.code()
                        Log.d("Register Device ", response.toString())
                    }

                    override fun onError(anError: ANError) {
                        anError.printStackTrace()
                        Log.d("Register Device Error ", anError.errorBody.toString())
                        Log.d("Register Device Error ", anError.errorDetail.toString())
                    }

                }
            )

        return registerDeviceResponse
    }

    /**
     * Logs the device in. The LiveData pair carries exactly one side: the ANError with a null
     * response on failure, or null with the parsed LoginResponse on success.
     */
    fun login(
        companyAccessCode: String,
        userName: String,
        jobLocation: String
    ): MutableLiveData<Pair<ANError?, LoginResponse?>> {
        val loginResponse = MutableLiveData<Pair<ANError?, LoginResponse?>>()
        AndroidNetworking.post("${apiHost}device/login")
            .setPriority(Priority.HIGH)
            .addBodyParameter("companyAccessCode", companyAccessCode)
            .addBodyParameter("username", userName)
            .addBodyParameter(
                "deviceId", appPreference.deviceIdentification()
            )
            .addBodyParameter("jobLocation", jobLocation)
            .addBodyParameter(
                "locationAddress", appPreference.deviceLocationAddress()
            )
            .addBodyParameter(
                "deviceLatitude", appPreference.deviceLocationLatitude()
            )
            .addBodyParameter(
                "deviceLongitude", appPreference.deviceLocationLongitude()
            )
            .build().getAsOkHttpResponseAndParsed(
                TypeToken.get(LoginResponse::class.java),
                object : OkHttpResponseAndParsedRequestListener<LoginResponse> {
                    override fun onResponse(
                        okHttpResponse: Response,
                        response: LoginResponse
                    ) {
                        // Published before the preferences are saved. LiveData's setValue notifies
                        // active observers at once, so an observer reading saved login data at
                        // that moment would still see the older state.
                        loginResponse.value = Pair(null, response)
                        // Only a successful login is stored. The saved company code is what
                        // clockInWithStaffCode and clockOutWithStaffCode send, and the saved login
                        // information is what clockInOffline reads.
                        if (response.success) {
                            appPreference.saveLoginInformation(response)
                            appPreference.saveCompanyAccessCode(response.device.companyAccessCode)
                        }
                        Log.d("Register Device ", response.toString())
                    }

                    override fun onError(anError: ANError) {
                        // Failure publishes the error with a null response, so observers check
                        // first before second.
                        loginResponse.value = Pair(anError, null)
                        anError.printStackTrace()
                        Log.d("Register Device Error ", anError.errorBody.toString())
                        Log.d("Register Device Error ", anError.errorDetail.toString())
                    }
                }

            )
        return loginResponse
    }

    /**
     * Re-sends a saved login's company code, user name and job location, plus current device
     * details, to the verify endpoint. The result uses the same error-or-response pair shape as
     * login.
     */
    fun verifyLogin(login: LoginResponse): MutableLiveData<Pair<ANError?, LoginResponse?>> {
        val loginResponse = MutableLiveData<Pair<ANError?, LoginResponse?>>()
        AndroidNetworking.post("${apiHost}device/verify")
            .setPriority(Priority.HIGH)
            .addBodyParameter("companyAccessCode", login.device.companyAccessCode)
            .addBodyParameter("username", login.device.userName)
            .addBodyParameter(
                "deviceId", appPreference.deviceIdentification()
            )
            .addBodyParameter("jobLocation", login.device.jobLocation)
            .addBodyParameter(
                "locationAddress", appPreference.deviceLocationAddress()
            )
            .addBodyParameter(
                "deviceLatitude", appPreference.deviceLocationLatitude()
            )
            .addBodyParameter(
                "deviceLongitude", appPreference.deviceLocationLongitude()
            )
            .build().getAsOkHttpResponseAndParsed(
                TypeToken.get(LoginResponse::class.java),
                object : OkHttpResponseAndParsedRequestListener<LoginResponse> {
                    override fun onResponse(
                        okHttpResponse: Response,
                        response: LoginResponse
                    ) {
                        loginResponse.value = Pair(null, response)
                        // Refreshes the stored login information on success. Unlike login, it does
                        // not save the company code separately.
                        if (response.success) {
                            appPreference.saveLoginInformation(response)
                        }
                        Log.d("Register Device ", response.toString())
                    }

                    override fun onError(anError: ANError) {
                        loginResponse.value = Pair(anError, null)
                        anError.printStackTrace()
                        Log.d("Register Device Error ", anError.errorBody.toString())
                        Log.d("Register Device Error ", anError.errorDetail.toString())
                    }
                }

            )
        return loginResponse
    }

    /**
     * Checks this device's approval by sending only its id, and stores the outcome as the
     * device-registration flag.
     */
    fun verifyDevice(): MutableLiveData<DeviceVerificationResponse> {
        val deviceVerificationResponse = MutableLiveData<DeviceVerificationResponse>()
        AndroidNetworking.post("${apiHost}device/verify")
            .setPriority(Priority.HIGH)
            .addBodyParameter(
                "deviceId", appPreference.deviceIdentification()
            )
            .build().getAsOkHttpResponseAndParsed(
                TypeToken.get(DeviceVerificationResponse::class.java),
                object : OkHttpResponseAndParsedRequestListener<DeviceVerificationResponse> {
                    override fun onResponse(
                        okHttpResponse: Response,
                        response: DeviceVerificationResponse
                    ) {
                        Log.d("Verify Response", response.data.toString())
                        // On a 204 reply a toast shows the raw response and the flag is cleared,
                        // but the status check below runs afterward and decides the final stored
                        // value.
                        if (okHttpResponse.code() == 204){
                            Toast.makeText(context,okHttpResponse.toString(),Toast.LENGTH_LONG).show()
                            appPreference.saveDeviceRegistration(false)

                        }
                        // Observers get the parsed response before the flag is updated.
                        deviceVerificationResponse.value = response
                        // The flag ends up true only when the status is exactly "approved". For
                        // example, "pending" or "rejected" save false, even after the 204 branch
                        // has already saved false.
                        if (response.data.status.equals("approved")) {
                            appPreference.saveDeviceRegistration(true)
                        } else {
                            appPreference.saveDeviceRegistration(false)
                        }
                    }

                    override fun onError(anError: ANError?) {

                        // On error the flag is left unchanged and the LiveData gets no value. Only
                        // the body, detail and error code are logged.
                        Log.d("Verify Device Err ", anError?.errorBody.toString())
                        Log.d("Verify Device Err ", anError?.errorDetail.toString())
                        Log.d("Verify Device Err ", anError?.errorCode.toString())

                    }
                }

            )
        return deviceVerificationResponse
    }

     /**
      * Fetches the about text and stores it in preferences. Nothing is returned, so callers read
      * it from AppPreference after it arrives.
      */
     fun getAboutInformation() {
        AndroidNetworking.get("${apiHost}about")
            .build().getAsString(
                object : StringRequestListener {
                    override fun onResponse(response: String) {
                        // The raw response string is saved unparsed, replacing whatever about text
                        // was stored before.
                        appPreference.saveAboutInformation(response)
                    }

                    // Errors are ignored here, so any previously saved about text stays in place.
                    override fun onError(anError: ANError?) {
                    }

                }
            )
    }

    // Not implemented yet: the persisted face is not sent anywhere.
    fun sendPersistedFaceToServer(persistedFaceId: String) {
    }


}
