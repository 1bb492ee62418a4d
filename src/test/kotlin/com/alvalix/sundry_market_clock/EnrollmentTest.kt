/*
 * Robolectric tests of enrollment. The first test takes a staff code through the confirmation
 * sheet, a rotation and the camera answer, then back home, and checks the backend's enroll and
 * upload records and the one notification posted. The second test checks three refusals: the
 * blank-code error, the no-connection message, and the server's refusal of an unknown code. Both
 * tests reach the screen through enrollmentScreen, which uses the toolbar menu, so each starts
 * from the activity launchHome returns.
 */
package com.alvalix.sundry_market_clock

import android.app.Notification
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.alvalix.sundry_market_clock.ui.enrollment.EnrollmentConfirmationBottomSheetFragment
import com.alvalix.sundry_market_clock.ui.enrollment.EnrollmentFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class EnrollmentTest : AppTest() {

    private fun enrollmentScreen(activity: MainActivity): EnrollmentFragment {
        // The nav_enrollment item is fired as a user would pick it, and screen() then hands back
        // the fragment that is shown.
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.nav_enrollment, 0)
        return screen(activity)
    }

    @Test
    fun enrollsAnEmployeeWithAPhoto() {
        val enrollment = enrollmentScreen(launchHome())
        enrollment.requireView().type(R.id.staff_code_et, "SUN003")
        enrollment.requireView().click(R.id.enrollment_btn)

        // This first confirms the sheet is open. Rotating rebuilds the activity, so the sheet and
        // its views are looked up again from the new activity rather than reused.
        sheet<EnrollmentConfirmationBottomSheetFragment>(enrollment)
        val activity = rotate()
        val confirmation = sheet<EnrollmentConfirmationBottomSheetFragment>(screen<EnrollmentFragment>(activity)).requireView()
        assertEquals("Chioma Eze", confirmation.find<TextView>(R.id.employee_name_text).text)
        assertEquals("SUN003", confirmation.find<TextView>(R.id.staff_code_text).text)
        confirmation.click(R.id.continue_btn)
        // The wait needs both a posted notification and the home destination, so the checks below
        // only run once both have happened.
        answerCamera(activity)
        waitFor("the enrollment") { shadowOf(notificationManager).allNotifications.isNotEmpty() && destination(activity) == R.id.nav_home }

        val record = backend.records("employee/enroll").single()
        // The enroll record's imageUrl must equal the image the backend holds for SUN003, which
        // ties the upload to this enrollment.
        assertEquals(record["imageUrl"], backend.enrollmentImage("SUN003"))
        assertTrue(backend.records("upload").isNotEmpty())
        val notification = shadowOf(notificationManager).allNotifications.single()
        assertEquals("Enrollment Status", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Chioma Eze is enrolled", notification.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun refusesABlankOrUnknownCodeAndNoNetwork() {
        val enrollment = enrollmentScreen(launchHome()).requireView()
        val staffCode = enrollment.find<TextView>(R.id.staff_code_et)
        // With the field empty, the click only sets the field error.
        enrollment.click(R.id.enrollment_btn)
        assertEquals("Please enter staff code", staffCode.error)

        // While offline, a filled-in code shows the no-connection text instead of being sent.
        setNetworkConnected(false)
        enrollment.type(R.id.staff_code_et, "SUN404")
        enrollment.click(R.id.enrollment_btn)
        assertEquals(View.VISIBLE, enrollment.find<View>(R.id.no_connection_text).visibility)

        // Back online, the same code reaches the backend and is refused. The field shows the
        // server's error, the button is enabled again, the offline text is hidden, and no enroll
        // record exists.
        setNetworkConnected(true)
        enrollment.click(R.id.enrollment_btn)
        waitFor("the refusal") { staffCode.error == "Invalid Staff Code" }
        assertTrue(enrollment.find<View>(R.id.enrollment_btn).isEnabled)
        assertEquals(View.GONE, enrollment.find<View>(R.id.no_connection_text).visibility)
        assertTrue(backend.records("employee/enroll").isEmpty())
    }
}
