/*
 * UI tests that drive the app from the home screen. A button opens the identification sheet, a
 * staff code is looked up, and the capture screen asks the camera app for a photo. The result
 * comes back as a notification after returning home. The helpers build on one another (identify,
 * then toCapture, then clock), each waiting for the step it needs. Tests also rotate the device
 * mid-flow, refuse bad codes, stop without location or network, and stop the backend during or
 * after the upload to check that failures are reported.
 */
package com.alvalix.sundry_market_clock

import android.app.Activity
import android.app.Notification
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import com.alvalix.sundry_market_clock.data.remote.ApiService
import com.alvalix.sundry_market_clock.ui.attendance.CaptureFragment
import com.alvalix.sundry_market_clock.ui.home.HomeFragment
import com.alvalix.sundry_market_clock.ui.identification.IdentificationBottomSheetFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * Each test starts from launchHome, so device kiosk-1 is already logged in and approved.
 */
class ClockTest : AppTest() {

    private fun home(activity: Activity) = screen<HomeFragment>(activity)

    /** Home's button, then the staff code in the identification sheet; returns the sheet's view. */
    private fun identify(activity: Activity, button: Int, staffCode: String): View {
        val home = home(activity)
        home.requireView().click(button)
        val sheet = sheet<IdentificationBottomSheetFragment>(home).requireView()
        sheet.type(R.id.staff_code_et, staffCode)
        // The lookup answers asynchronously, so callers wait on the sheet themselves.
        sheet.click(R.id.continue_btn)
        return sheet
    }

    /** Identifies the employee and goes on to capture. */
    private fun toCapture(activity: Activity, button: Int, staffCode: String) {
        val sheet = identify(activity, button, staffCode)
        // The employee details becoming visible is the sign that the lookup succeeded.
        waitFor("the employee") { sheet.find<View>(R.id.employee_detail_layout).visibility == View.VISIBLE }
        sheet.click(R.id.continue_capture_btn)
    }

    /** Identifies the employee, captures the photo and waits for the result back on home. */
    private fun clock(activity: Activity, button: Int, staffCode: String): Notification {
        toCapture(activity, button, staffCode)
        // Checks that the capture went out as an image-capture request to the camera app.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, answerCamera(activity).action)
        // The notification and the return to home are waited for together, so neither is checked
        // half done.
        waitFor("the result") { shadowOf(notificationManager).allNotifications.isNotEmpty() && destination(activity) == R.id.nav_home }
        // single() also fails if a second notification was posted.
        return shadowOf(notificationManager).allNotifications.single()
    }

    private fun Notification.text() = extras.getString(Notification.EXTRA_TEXT)!!

    @Test
    fun clocksInWithStaffCodeAndPhoto() {
        val activity = launchHome()
        val notification = clock(activity, R.id.clock_in_btn, "SUN001")

        assertTrue(backend.isClockedIn("SUN001"))
        val record = backend.records("employee/clockin").single()
        // The access code comes from the login in registerDevice, and the device id from its
        // default.
        assertEquals(listOf("SUN001", "sundryfo", "kiosk-1"), listOf(record["staffCode"], record["companyAccessCode"], record["deviceId"]))
        // The last path segment of imageUrl names the stored upload, proving the photo reached the
        // server.
        assertNotNull(backend.upload(record["imageUrl"]!!.substringAfterLast("/")))
        assertEquals("Clock In Status", notification.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(notification.text().startsWith("Ada Obi clocked in at"))
        assertEquals(app.getColor(R.color.colorSuccess), notification.color)
    }

    @Test
    fun clocksOutWithStaffCodeAndPhoto() {
        val activity = launchHome()
        // Clocked in through the API first, so the clock-out has an open attendance to close.
        await(ApiService(app).clockInWithStaffCode("SUN002", "http://images/in.jpg"))
        val notification = clock(activity, R.id.clock_out_btn, "SUN002")

        assertFalse(backend.isClockedIn("SUN002"))
        assertEquals("SUN002", backend.records("employee/clockout").single()["staffCode"])
        assertEquals("Clock Out Status", notification.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(notification.text().startsWith("Ben Kofi clocked out at"))
    }

    @Test
    fun clockInGoesOnWhenTheDeviceIsRotated() {
        home(launchHome()).requireView().click(R.id.clock_in_btn)
        // Rotating while the sheet is open: the rebuilt home still holds the sheet, found below
        // through its child fragments.
        var activity = rotate()
        val sheet = sheet<IdentificationBottomSheetFragment>(home(activity)).requireView()
        sheet.type(R.id.staff_code_et, "SUN001")
        sheet.click(R.id.continue_btn)
        waitFor("the employee") { sheet.find<View>(R.id.employee_detail_layout).visibility == View.VISIBLE }
        assertEquals("Capture Clock-in", sheet.find<TextView>(R.id.continue_capture_btn).text)
        sheet.click(R.id.continue_capture_btn)
        // the server holds the upload until the attendance sheet has been built again
        synchronized(backend) {
            answerCamera(activity)
            activity = rotate()
        }
        // Success is still reported after two rotations, one with the sheet open and one during
        // the upload.
        waitFor("the result") { shadowOf(notificationManager).allNotifications.isNotEmpty() && destination(activity) == R.id.nav_home }
        assertTrue(shadowOf(notificationManager).allNotifications.single().text().startsWith("Ada Obi clocked in at"))
        assertTrue(backend.isClockedIn("SUN001"))
    }

    @Test
    fun identificationRefusesShortAndUnknownStaffCodes() {
        val activity = launchHome()
        var sheet = identify(activity, R.id.clock_in_btn, "SU")
        // The short code is refused with an error on the field itself.
        assertEquals("Enter a valid staff Code", sheet.find<TextView>(R.id.staff_code_et).error)

        sheet = identify(activity, R.id.clock_in_btn, "SUN404")
        // An unknown code is refused by a toast, and the sheet stays on code entry without
        // employee details.
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "Employee not found" }
        assertEquals(View.VISIBLE, sheet.find<View>(R.id.staff_code_layout).visibility)
        assertEquals(View.GONE, sheet.find<View>(R.id.employee_detail_layout).visibility)
    }

    @Test
    fun homeStopsWithoutLocationOrNetwork() {
        val activity = launchHome()
        val home = home(activity).requireView()
        setLocationEnabled(false)
        home.click(R.id.clock_in_btn)
        // Without location, clock-in shows the message on screen and a dialog asking to turn
        // location on.
        assertTrue("Location is disabled, you have to enable location to clock in" in texts(activity.window.decorView))
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.startsWith("Turn on device location"))

        setLocationEnabled(true)
        setNetworkConnected(false)
        home.click(R.id.clock_out_btn)
        // Without network, clock-out only shows a toast, while clock-in offers offline mode in a
        // dialog.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You internet connection is not active"))
        home.click(R.id.clock_in_btn)
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.contains("tap offline mode to continue"))
        // Neither click opened the identification sheet.
        assertTrue(home(activity).childFragmentManager.fragments.isEmpty())
    }

    @Test
    fun failedUploadAndServerRefusalAreShown() {
        val activity = launchHome()
        toCapture(activity, R.id.clock_in_btn, "SUN001")
        // Stopping the backend after reaching capture makes the photo upload fail once the camera
        // answers.
        backend.stop()
        answerCamera(activity)
        waitFor("the upload failure") { ShadowToast.getTextOfLatestToast() == "Could not communicate with server, please try again" }
        // After the failure the sheet closes and the capture screen stays.
        waitFor("the sheet to close") { screen<CaptureFragment>(activity).childFragmentManager.fragments.isEmpty() }
        backend.start()

        // Clocked in through the API, so the clock-in made through the screens next is refused by
        // the server.
        await(ApiService(app).clockInWithStaffCode("SUN001", "http://images/in.jpg"))
        // Back leaves the capture screen so home's buttons can be reached again.
        activity.onBackPressedDispatcher.onBackPressed()
        val refusal = clock(activity, R.id.clock_in_btn, "SUN001")
        assertEquals("Ada Obi is already clocked in", refusal.text())
        // A refusal arrives as a notification in the error color, not as a toast.
        assertEquals(app.getColor(R.color.colorError), refusal.color)
    }

    @Test
    fun clockInThatLosesTheServerAfterTheUploadIsShownAsFailed() {
        val activity = launchHome()
        toCapture(activity, R.id.clock_in_btn, "SUN001")
        val mainLooper = shadowOf(Looper.getMainLooper())
        synchronized(backend) {
            answerCamera(activity)
            mainLooper.idle()
        }
        // the upload's answer is on its way to the main thread; the server goes before the clock-in
        val end = System.currentTimeMillis() + 10_000
        // Sleeps, for up to 10 seconds, while the main looper has nothing queued, so the backend
        // stops only once the upload's answer is pending.
        while (mainLooper.isIdle && System.currentTimeMillis() < end) Thread.sleep(10)
        backend.stop()
        waitFor("the result") { shadowOf(notificationManager).allNotifications.isNotEmpty() && destination(activity) == R.id.nav_home }
        backend.start()

        val failure = shadowOf(notificationManager).allNotifications.single()
        assertEquals("Could not communicate with server, please try again", failure.text())
        assertEquals(app.getColor(R.color.colorError), failure.color)
        // The photo arrived, yet no clock-in was recorded.
        assertTrue(backend.records("upload").isNotEmpty())
        assertFalse(backend.isClockedIn("SUN001"))
    }
}
