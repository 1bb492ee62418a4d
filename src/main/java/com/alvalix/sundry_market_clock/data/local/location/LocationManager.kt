/*
 * Reads the device location in two ways: a one-off scan of each enabled provider's last known fix,
 * and continuous updates with this object as the listener. Both ways go through saveLocation into
 * four preference values. Without fine-location permission both return at once, leaving what was
 * saved before. Calls to startLocationUpdates need a matching stopLocationUpdates, since the
 * platform keeps this listener until removeUpdates.
 */
package com.alvalix.sundry_market_clock.data.local.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import androidx.core.content.ContextCompat
import com.alvalix.sundry_market_clock.data.local.prefs.AppPreference
import java.io.IOException

/**
 * Follows the device's location through the platform's location service and keeps the latest fix
 * in AppPreference, from where every attendance and device call sends it.
 */
class LocationManager(private val context: Context) : LocationListener {

    private val platformLocationManager =
        context.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
    private val appPreference = AppPreference(context)

    /**
     * True if either the GPS or the network provider is switched on; permission is not checked
     * here.
     */
    fun locationIsEnabled(): Boolean =
        platformLocationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER) ||
                platformLocationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)

    /**
     * Saves the newest fix that an enabled provider already has.
     */
    fun checkDeviceLocation() {
        if (!locationPermissionGranted()) return
        // Only enabled providers that have a fix count, and the newest by time wins: a GPS fix at
        // time 1000 and a network fix at 2000 saves the network one, and no fixes saves nothing.
        platformLocationManager.getProviders(true)
            .mapNotNull { platformLocationManager.getLastKnownLocation(it) }
            .maxByOrNull { it.time }
            ?.let { saveLocation(it) }
    }

    fun startLocationUpdates() {
        if (!locationPermissionGranted()) return
        for (provider in platformLocationManager.getProviders(true)) {
            // Updates come at most every 10 seconds, with no minimum distance, and callbacks go to
            // the calling thread's Looper, so call this on such a thread, for example the main
            // thread.
            platformLocationManager.requestLocationUpdates(provider, 10_000L, 0f, this)
        }
    }

    fun stopLocationUpdates() {
        platformLocationManager.removeUpdates(this)
    }

    override fun onLocationChanged(location: Location) {
        saveLocation(location)
    }

    private fun saveLocation(location: Location) {
        appPreference.saveDeviceLocationCoordinates("${location.latitude},${location.longitude}")
        appPreference.saveDeviceLocationLatitude(location.latitude.toString())
        appPreference.saveDeviceLocationLongitude(location.longitude.toString())
        appPreference.saveDeviceLocationAddress(addressOf(location))
    }

    private fun addressOf(location: Location): String? =
        try {
            // A blocking lookup on the thread that delivered the fix; a null or empty result gives
            // null.
            Geocoder(context).getFromLocation(location.latitude, location.longitude, 1)
                ?.firstOrNull()?.getAddressLine(0)
        } catch (e: IOException) {
            // No geocoding service reachable: the coordinates still go out
            null
        }

    /**
     * Only fine location counts; coarse permission alone returns false.
     */
    private fun locationPermissionGranted(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
}
