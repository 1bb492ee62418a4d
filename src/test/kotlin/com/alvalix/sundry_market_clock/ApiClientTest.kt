/*
 * Drives API calls directly through AttendanceRepository and ApiService against the backend
 * started by AppTest, then checks both the answers and what the backend recorded. A second test
 * sends a multipart body from a stream whose available() reports 0 and checks that every byte
 * reaches the server.
 */
package com.alvalix.sundry_market_clock

import com.alvalix.sundry_market_clock.data.local.db.AppDatabase
import com.alvalix.sundry_market_clock.data.repository.AttendanceRepository
import com.alvalix.sundry_market_clock.utility.BinaryRequestUtil
import java.io.ByteArrayInputStream
import java.io.FilterInputStream
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The calls of the API client that no screen reaches, each against the stand-in, and its binary body. */
class ApiClientTest : AppTest() {

    @Test
    fun callsNoScreenMakesReachTheServerAndHandBackItsAnswers() {
        // Saved first so every request carries this device id, which is checked later on the
        // clock-out record.
        preferences.saveDeviceIdentification("kiosk-9")
        val repository = AttendanceRepository(AppDatabase.getDatabase(app).attendanceDao(), app)
        val apiService = repository.getApiService()
        val employee = await(repository.getEmployeeByStaffCode("SUN002"))!!

        assertEquals(201, await(apiService.registerDevice("sundry-retail", "Back kiosk", "Harbour Market")))
        assertEquals("pending", await(apiService.verifyDevice()).data.status)
        assertEquals("Back kiosk", backend.records("device/register").single()["deviceName"])

        // these start at false and turn true on the server's 202
        val personSaved = repository.saveAzurePersonId("SUN002", "person-42")
        val imageUpdated = repository.updateProfileImage("SUN002", "http://images/sun002.jpg")
        // These LiveData start at false rather than null, so await would return at once; waitFor
        // polls until both are true.
        waitFor("the person id and the image") { personSaved.value == true && imageUpdated.value == true }
        assertEquals("person-42", backend.records("azure/person_id").single()["personId"])

        // The same check answers 200 before the clock-in and 202 after it.
        assertEquals(200, await(repository.verifyClock(employee)))
        val clockIn = await(repository.clockIn(employee, "http://images/in.jpg"))
        // clockIn gives the raw response and the parsed body as a pair.
        assertEquals(202, clockIn.first.code())
        assertEquals("staffCode", clockIn.second!!.accountPreference)
        assertEquals(202, await(repository.verifyClock(employee)))
        assertEquals(202, await(repository.clockOut(employee, "2026-12-12 17:00:00")))
        assertFalse(backend.isClockedIn("SUN002"))
        assertEquals("kiosk-9", backend.records("clockout").single()["deviceId"])

        // Both automatic calls are refused with the same message, yet the count below shows that
        // only the clock-out leaves a record.
        for (answer in listOf(repository.clockInAutomatic("http://images/a.jpg"), repository.clockOutAutomatic("http://images/b.jpg"))) {
            val response = await(answer).second!!
            assertFalse(response.success)
            assertTrue(response.message.contains("Face recognition disabled"))
        }
        assertEquals(1, backend.records("employee/clockout/automatic").size)
    }

    @Test
    fun binaryBodyOfAStreamWhoseLengthIsNotKnownGoesOutWhole() {
        val photo = ByteArray(5000) { it.toByte() }
        val stream = object : FilterInputStream(ByteArrayInputStream(photo)) {
            // The stream never reports its length, and the assertions below still expect all 5000
            // bytes on the server.
            override fun available() = 0
        }
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("image", "photo.jpg", BinaryRequestUtil().create(MediaType.parse("image/jpeg"), stream)).build()
        // Sent with a plain OkHttpClient to the upload URL, outside the app's own client.
        val request = Request.Builder().url(app.getString(R.string.upload_url)).post(body).build()
        assertEquals(200, OkHttpClient().newCall(request).execute().code())
        assertArrayEquals(photo, backend.upload("1-photo.jpg"))
    }
}
