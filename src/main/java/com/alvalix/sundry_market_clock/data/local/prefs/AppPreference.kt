/*
 * Stores the app's session, device and location settings in one private SharedPreferences file
 * named by a string resource. Each value has a save method and a read method over the same key.
 * When nothing is stored, reads fall back to false for flags, an empty string for most text, and
 * fixed defaults for the camera choices and access code. Login data is kept as Gson JSON and
 * parsed back on read. Most writes use apply, so they reach memory at once and disk later.
 */
package com.alvalix.sundry_market_clock.data.local.prefs

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.alvalix.sundry_market_clock.R
import com.alvalix.sundry_market_clock.data.model.api.response.LoginResponse

class AppPreference(val context: Context) {

    /**
     * Opened once per instance; every getter and setter below reads and writes this same file.
     */
    var appPref: SharedPreferences = context.getSharedPreferences(
        context.getString(R.string.hrlive_preference_key),
        Context.MODE_PRIVATE
    )

    /**
     * These key names are resolved from resources once, at construction; the other methods look up
     * their key on every call.
     */
    private val isDeviceRegisteredKey = context.getString(R.string.pref_is_device_registered)
    private val deviceIdentificationKey = context.getString(R.string.pref_is_device_identification)
    private val aboutInformationKey = context.getString(R.string.pref_about_information)
    private val enrollmentCameraKey = context.getString(R.string.pref_enrollment_camera)
    private val attendanceCameraKey = context.getString(R.string.pref_attendance_camera)
    private val companyAccessCodeKey = context.getString(R.string.pref_company_access_code)
    private val loginKey = context.getString(R.string.pref_login)

    fun getAuthenticatedState(): Boolean =
        appPref.getBoolean(context.getString(R.string.pref_is_authenticated), false)

    fun authenticate(isAuthenticated: Boolean) {
        appPref.edit()
            .putBoolean(context.getString(R.string.pref_is_authenticated), isAuthenticated).apply()
    }

    fun saveAuthenticationToken(token: String) {
        // Unlike the other setters this uses commit, which writes to disk synchronously before
        // returning; its boolean result is ignored.
        appPref.edit().putString(context.getString(R.string.pref_authentication_token), token)
            .commit()
    }

    /**
     * Returns an empty string, not null, when no token has been saved.
     */
    fun getAuthenticationToken(): String? =
        appPref.getString(context.getString(R.string.pref_authentication_token), "")

    fun saveDeviceLocationCoordinates(coordinates: String) {
        appPref.edit().putString(context.getString(R.string.pref_location_coordinates), coordinates)
            .apply()
    }

    fun saveDeviceLocationLatitude(latitude: String) {
        appPref.edit().putString(context.getString(R.string.pref_location_latitude), latitude)
            .apply()
    }

    fun saveDeviceLocationLongitude(longitude: String) {
        appPref.edit().putString(context.getString(R.string.pref_location_longitude), longitude)
            .apply()
    }

    /**
     * Passing null removes the stored address, so deviceLocationAddress then falls back to an
     * empty string.
     */
    fun saveDeviceLocationAddress(address: String?) {
        appPref.edit().putString(context.getString(R.string.pref_location_address), address).apply()
    }

    fun deviceLocationCoordinates(): String? =
        appPref.getString(context.getString(R.string.pref_location_coordinates), "")

    fun deviceLocationLatitude(): String? =
        appPref.getString(context.getString(R.string.pref_location_latitude), "")

    fun deviceLocationLongitude(): String? {
        return appPref.getString(context.getString(R.string.pref_location_longitude),"")
    }

    fun deviceLocationAddress(): String? {
        return appPref.getString(context.getString(R.string.pref_location_address), "")
    }

    fun isDeviceRegistered(): Boolean {
        return appPref.getBoolean(isDeviceRegisteredKey, false)
    }

    fun saveDeviceRegistration(isRegistered: Boolean) {
        appPref.edit().putBoolean(isDeviceRegisteredKey, isRegistered).apply()
    }

    /**
     * Writing null removes the login JSON, so loginInformation returns null afterwards; the
     * authenticated flag and the token are left as they are.
     */
    fun logout() {
        appPref.edit().putString(loginKey, null).apply()
    }

    fun saveLoginInformation(loginResponse: LoginResponse) {
        val loginInfo = Gson().toJson(loginResponse)
        appPref.edit().putString(loginKey, loginInfo).apply()
    }

    /**
     * Returns null for a missing or blank entry; otherwise Gson parses the JSON written by
     * saveLoginInformation and throws on malformed text.
     */
    fun loginInformation(): LoginResponse? {
        val loginInfo = appPref.getString(loginKey, "")
        return if (loginInfo.isNullOrBlank()) {
            null
        } else {
            val type = object : TypeToken<LoginResponse>() {}.type
            Gson().fromJson(loginInfo, type)
        }
    }

    fun deviceIdentification(): String {
        // Because the default passed to getString is non-null, a missing key yields an empty
        // string rather than null here.
        return appPref.getString(deviceIdentificationKey, "")!!
    }

    fun saveDeviceIdentification(deviceId: String) {
        appPref.edit().putString(deviceIdentificationKey, deviceId).apply()
    }

    fun aboutInformation(): String {
        return appPref.getString(aboutInformationKey, "")!!
    }

    fun saveAboutInformation(aboutInformation: String) {
        appPref.edit().putString(aboutInformationKey, aboutInformation).apply()
    }

    fun enrollmentCameraChoice(): String {
        // Falls back to "SelfieCamera" until a choice is saved; attendanceCameraChoice uses the
        // same default under its own key.
        return appPref.getString(enrollmentCameraKey, "SelfieCamera")!!
    }

    fun saveEnrollmentCameraChoice(cameraChoice: String) {
        appPref.edit().putString(enrollmentCameraKey, cameraChoice).apply()
    }

    fun attendanceCameraChoice(): String {
        return appPref.getString(attendanceCameraKey, "SelfieCamera")!!
    }

    fun saveAttendanceCameraChoice(cameraChoice: String) {
        appPref.edit().putString(attendanceCameraKey, cameraChoice).apply()
    }

    fun saveCompanyAccessCode(companyAccessCode: String) {
        appPref.edit().putString(companyAccessCodeKey, companyAccessCode).apply()
    }

    fun companyAccessCode(): String {
        // Returns the fixed default until saveCompanyAccessCode stores a value.
        return appPref.getString(companyAccessCodeKey, "examplecorp")!!
    }
}
