/*
 * Checks that camera choices made in settings are saved and then used when capture asks for a
 * photo, and that About shows the stored about text. The defaults are the selfie camera for
 * attendance and not the back camera for enrollment.
 */
package com.alvalix.sundry_market_clock

import android.hardware.Camera
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.alvalix.sundry_market_clock.ui.about.AboutFragment
import com.alvalix.sundry_market_clock.ui.home.HomeFragmentDirections
import com.alvalix.sundry_market_clock.ui.setting.SettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SettingsAboutTest : AppTest() {

    @Test
    fun savesTheCameraChoicesThatCaptureAsksFor() {
        val activity = launchHome()
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.nav_settings, 0)
        val settings = screen<SettingsFragment>(activity).requireView()
        assertTrue(settings.find<RadioButton>(R.id.attendance_radio_selfie_camera).isChecked)
        assertFalse(settings.find<RadioButton>(R.id.enrollment_radio_back_camera).isChecked)

        // For enrollment, back and then selfie are clicked, so the saved value shows that the last
        // click wins.
        settings.click(R.id.attendance_radio_back_camera)
        settings.click(R.id.enrollment_radio_back_camera)
        settings.click(R.id.enrollment_radio_selfie_camera)
        assertEquals("BackCamera", preferences.attendanceCameraChoice())
        assertEquals("SelfieCamera", preferences.enrollmentCameraChoice())

        activity.onSupportNavigateUp()
        waitFor("home") { destination(activity) == R.id.nav_home }
        // Capture is opened from home with the "Clock-in" argument, so the attendance choice
        // applies. With photo = false, answerCamera hands back the camera request, whose extras
        // must ask for the back camera and not the front.
        navHost(activity).navController.navigate(HomeFragmentDirections.actionHomeFragmentToCaptureFragment("Clock-in"))
        val request = answerCamera(activity, photo = false)
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, request.getIntExtra("android.intent.extras.CAMERA_FACING", -1))
        assertFalse(request.getBooleanExtra("android.intent.extra.USE_FRONT_CAMERA", true))
    }

    @Test
    fun aboutShowsTheTextServedAtRegistration() {
        val activity = launchHome()
        // About shows what preferences hold, so the test waits until the text is stored before
        // opening it.
        waitFor("the about text") { preferences.aboutInformation().isNotEmpty() }
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.nav_about, 0)
        val about = screen<AboutFragment>(activity).requireView()
        assertTrue(about.find<TextView>(R.id.about_text_view).text.startsWith("Attendance Clock\nClock in and out"))
    }
}
