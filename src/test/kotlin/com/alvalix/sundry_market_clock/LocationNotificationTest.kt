/*
 * Tests two things. First, a location fix becomes stored coordinates and an address, which then
 * travel with a clock-in request. Second, result notifications go on the app's default channel,
 * are coloured by success or failure, and are dismissed through their action. The nested class
 * replaces Geocoder through Robolectric's shadow mechanism, so in the test configured with it
 * every reverse lookup gives one fixed address.
 */
package com.alvalix.sundry_market_clock

import android.app.Notification
import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import com.alvalix.sundry_market_clock.data.remote.ApiService
import com.alvalix.sundry_market_clock.utility.sendNotification
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import com.alvalix.sundry_market_clock.data.model.other.Notification as Result

class LocationNotificationTest : AppTest() {

    /** The platform's geocoding service, played by the test. */
    @Implements(Geocoder::class)
    class HarbourRoadGeocoder {
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
            listOf(Address(Locale.UK).apply { setAddressLine(0, "12 Harbour Road") })
    }

    @Test
    @Config(shadows = [HarbourRoadGeocoder::class])
    fun aFixIsSavedAndSentWithAClockIn() {
        launchHome()
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 6.4541; longitude = 3.3947; time = 1 }
        // The fix is fed to the shadowed LocationManager as a GPS update. Its coordinates are
        // expected back joined by a comma, here "6.4541,3.3947".
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)
        waitFor("the fix") { preferences.deviceLocationAddress() == "12 Harbour Road" }
        assertEquals("6.4541,3.3947", preferences.deviceLocationCoordinates())

        // The clock-in call is given only the staff code and image URL, so the latitude, longitude
        // and address in its single record must come from what the app saved from the fix.
        await(ApiService(app).clockInWithStaffCode("SUN001", "http://images/in.jpg"))
        val record = backend.records("employee/clockin").single()
        assertEquals(listOf("6.4541", "3.3947", "12 Harbour Road"), listOf(record["deviceLatitude"], record["deviceLongitude"], record["deviceAddress"]))
    }

    @Test
    fun resultsArePostedOnTheAppsChannelAndDismissedByTheReceiver() {
        launch()
        // Result is the app's notification model, renamed on import to keep it apart from
        // android.app.Notification. Its third argument picks the success colour here and the error
        // colour below.
        notificationManager.sendNotification(Result("Clock In Status", "Ada Obi clocked in", true), app)
        val success = shadowOf(notificationManager).allNotifications.single()
        assertEquals(app.getString(R.string.notification_channel_default_id), success.channelId)
        assertEquals(app.getColor(R.color.colorSuccess), success.color)
        assertEquals("Ada Obi clocked in", success.extras.getString(Notification.EXTRA_TEXT))

        notificationManager.sendNotification(Result("Clock In Status", "Ada Obi is already clocked in", false), app)
        // single() shows the failure replaced the success instead of adding a second notification.
        val failure = shadowOf(notificationManager).allNotifications.single()
        assertEquals(app.getColor(R.color.colorError), failure.color)

        // The failure's only action is fired, and the wait allows for the dismissal arriving after
        // send() returns.
        failure.actions.single().actionIntent.send()
        waitFor("the dismissal") { shadowOf(notificationManager).allNotifications.isEmpty() }
    }
}
