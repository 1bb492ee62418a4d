/*
 * Exposes registration, login and device-check requests to the UI by forwarding each call to one
 * ApiService that the ViewModel owns. Nothing is computed or cached here: every method returns the
 * LiveData that ApiService produces, and the caller observes it for the result. The service is
 * built from the Application rather than an Activity, so it can live as long as the ViewModel
 * without holding a destroyed screen.
 */
package com.alvalix.sundry_market_clock.ui.registration

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

import com.androidnetworking.error.ANError
import com.alvalix.sundry_market_clock.data.model.api.Location
import com.alvalix.sundry_market_clock.data.model.api.response.DeviceVerificationResponse
import com.alvalix.sundry_market_clock.data.model.api.response.LoginResponse
import com.alvalix.sundry_market_clock.data.remote.ApiService

class DeviceRegistrationViewModel(application: Application) : AndroidViewModel(application) {

    private val apiService = ApiService(application)

    fun getLocations(): LiveData<List<Location>> {
        return apiService.getJobLocation()
    }
    fun registerDevice(account: String, deviceName: String, jobLocation: String): LiveData<Int> {
        return apiService.registerDevice(account, deviceName, jobLocation)
    }
    /**
     * The Pair carries an ANError and a LoginResponse, both nullable, so observers must check each
     * side.
     */
    fun login(companyAccessCode: String, userName: String, jobLocation: String): LiveData<Pair<ANError?, LoginResponse?>> {
        return apiService.login(companyAccessCode, userName, jobLocation)
    }
    /**
     * Takes a LoginResponse, such as the one delivered by login, and reports through the same Pair
     * shape.
     */
    fun verifyLogin(loginResponse: LoginResponse): LiveData<Pair<ANError?, LoginResponse?>> {
        return apiService.verifyLogin(loginResponse)
    }
    fun verifyDevice(): LiveData<DeviceVerificationResponse> {
        return apiService.verifyDevice()
    }
    /**
     * Nothing is returned, so no result of this request reaches the caller through this method.
     */
    fun getAboutInformation() {
        apiService.getAboutInformation()
    }
}
