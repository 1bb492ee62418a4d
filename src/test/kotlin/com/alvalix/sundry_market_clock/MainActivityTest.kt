/*
 * Checks what a fresh launch shows and the toolbar's navigation items. A plain launch lands on
 * device registration: the form is visible, the waiting text is hidden, the Register label is on
 * screen, and the default notification channel already exists. From launchHome, the menu opens
 * enrollment, settings and about in turn, and each screen() call confirms the fragment shown.
 */
package com.alvalix.sundry_market_clock

import android.view.View
import androidx.appcompat.widget.Toolbar
import com.alvalix.sundry_market_clock.ui.about.AboutFragment
import com.alvalix.sundry_market_clock.ui.enrollment.EnrollmentFragment
import com.alvalix.sundry_market_clock.ui.registration.DeviceRegistrationFragment
import com.alvalix.sundry_market_clock.ui.setting.SettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MainActivityTest : AppTest() {

    @Test
    fun startsOnTheRegistrationFormWithTheNotificationChannel() {
        val activity = launch()
        val form = screen<DeviceRegistrationFragment>(activity).requireView()

        assertEquals(R.id.nav_registration, destination(activity))
        assertEquals(View.VISIBLE, form.find<View>(R.id.form_layout).visibility)
        assertEquals(View.GONE, form.find<View>(R.id.registration_text_succesfull).visibility)
        assertTrue(texts(form).contains("Register"))
        assertNotNull(notificationManager.getNotificationChannel(app.getString(R.string.notification_channel_default_id)))
    }

    @Test
    fun toolbarMenuOpensEnrollmentSettingsAndAbout() {
        val activity = launchHome()
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu

        // performIdentifierAction returns true only for a handled item. The next two items are
        // checked through the screens they open instead.
        assertTrue(menu.performIdentifierAction(R.id.nav_enrollment, 0))
        screen<EnrollmentFragment>(activity)
        menu.performIdentifierAction(R.id.nav_settings, 0)
        screen<SettingsFragment>(activity)
        menu.performIdentifierAction(R.id.nav_about, 0)
        screen<AboutFragment>(activity)
        assertEquals(R.id.nav_about, destination(activity))
    }
}
