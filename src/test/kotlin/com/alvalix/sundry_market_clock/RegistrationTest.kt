/*
 * Tests device registration. One test fills in the form, waits while the device is pending, and
 * reaches home on a later launch once the backend approves it. Another covers the form's field
 * errors and a refused access code, and a third covers the runtime permission request made on a
 * first start. fillForm serves every attempt: it looks the form up again through screen() and
 * waits for the spinner to hold four entries before selecting, so a selection is never made on an
 * unfilled adapter.
 */
package com.alvalix.sundry_market_clock

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import com.alvalix.sundry_market_clock.ui.registration.DeviceRegistrationFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RegistrationTest : AppTest() {

    private fun fillForm(activity: Activity, name: String, accessCode: String, location: Int): View {
        val form = screen<DeviceRegistrationFragment>(activity).requireView()
        val spinner = form.find<Spinner>(R.id.job_location_spinner)
        // Position 0 counts as no location, which is why passing 0 later gives "Please select a
        // work location". Four entries therefore mean three places, and position 1 shows up as
        // "Main Street Store" in the login record.
        waitFor("the job locations") { (spinner.adapter?.count ?: 0) == 4 }
        spinner.setSelection(location)
        form.type(R.id.user_name_et, name)
        form.type(R.id.company_access_code_et, accessCode)
        form.click(R.id.register_device_btn)
        return form
    }

    /**
     * Gives null when the field has no error. toString is needed because TextView.getError returns
     * a CharSequence.
     */
    private fun error(form: View, id: Int) = form.find<TextView>(id).error?.toString()

    @Test
    fun registersWaitsForApprovalAndGoesHomeOnceApproved() {
        val form = fillForm(launch(), "Front kiosk", "sundryfo", 1)
        // After a successful submit the app stays on the form and shows the waiting text. The
        // login record holds the name, the chosen location's label and the id kept in preferences.
        waitFor("the waiting view") { form.find<View>(R.id.registration_text_succesfull).visibility == View.VISIBLE }

        val deviceId = preferences.deviceIdentification()
        val login = backend.records("device/login").single()
        assertEquals(listOf("Front kiosk", "Main Street Store", deviceId), listOf(login["username"], login["jobLocation"], login["deviceId"]))
        // Until approveDevice is called the backend keeps the device pending, while the access
        // code and about text are already saved locally.
        assertEquals("pending", backend.deviceStatus(deviceId))
        assertEquals("sundryfo", preferences.companyAccessCode())
        assertTrue(preferences.aboutInformation().startsWith("Attendance Clock"))

        backend.approveDevice(deviceId)
        // A fresh launch sees the approval: it goes home, and the saved login information shows
        // approved.
        val next = launch()
        waitFor("home") { destination(next) == R.id.nav_home }
        assertEquals("approved", preferences.loginInformation()!!.device.status)
    }

    @Test
    fun refusesIncompleteFormsAndAWrongAccessCode() {
        val activity = launch()
        // Each bad field is tried alone: a name of only a space, a two-letter name and an empty
        // code each give their field's error. Location 0 gives an on-screen message instead, and
        // none of these attempts reaches the backend.
        var form = fillForm(activity, " ", "sundryfo", 1)
        assertEquals("Enter a name", error(form, R.id.user_name_et))
        form = fillForm(activity, "ab", "sundryfo", 1)
        assertEquals("Name too short", error(form, R.id.user_name_et))
        form = fillForm(activity, "Front kiosk", "", 1)
        assertEquals("Invalid access code", error(form, R.id.company_access_code_et))
        fillForm(activity, "Front kiosk", "sundryfo", 0)
        waitFor("the location message") { "Please select a work location" in texts(activity.window.decorView) }
        assertTrue(backend.records("device/login").isEmpty())

        // A well-formed but wrong code reaches the backend and is refused. The message shows, the
        // button works again, no status exists for this device, and the app stays on registration.
        form = fillForm(activity, "Front kiosk", "wrong", 2)
        waitFor("the refusal") { "Invalid access code" in texts(activity.window.decorView) }
        assertTrue(form.find<View>(R.id.register_device_btn).isEnabled)
        assertNull(backend.deviceStatus(preferences.deviceIdentification()))
        assertEquals(R.id.nav_registration, destination(activity))
    }

    @Test
    fun asksForLocationAndCameraOnAFirstStartAndRestartsOnceGranted() {
        val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA)
        // With all three denied, the launch must ask for them in this order in a single request.
        shadowOf(app).denyPermissions(*permissions)
        val activity = launch()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(permissions.toList(), request.requestedPermissions.toList())

        shadowOf(app).grantPermissions(*permissions)
        // The callback is called directly with the request's own code. The activity then finishes
        // and starts a new MainActivity.
        activity.onRequestPermissionsResult(request.requestCode, permissions, IntArray(3) { PackageManager.PERMISSION_GRANTED })
        waitFor("the restart") { activity.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
