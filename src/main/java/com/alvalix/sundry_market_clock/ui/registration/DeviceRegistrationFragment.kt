/*
 * Runs the device registration screen: a form for user name, access code and job location that is
 * sent to the view model's login, after which the device either goes to the home destination or
 * the form is swapped for a waiting-for-approval message. Whether to navigate is decided from the
 * login info cached in AppPreference, from a fresh verifyLogin call, and from each login response;
 * in every case only the device status "approved" leads home. onCreateView must run first, because
 * it sets rootView, locationManager and appPreference, which the later lifecycle callbacks use.
 * Location updates start when the fragment resumes and stop when it pauses or stops. Location
 * permissions and the camera permission are checked when the view is created.
 */
package com.alvalix.sundry_market_clock.ui.registration

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import com.androidnetworking.error.ANError
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.alvalix.sundry_market_clock.MainActivity
import com.alvalix.sundry_market_clock.R
import com.alvalix.sundry_market_clock.data.local.location.LocationManager
import com.alvalix.sundry_market_clock.data.local.prefs.AppPreference
import com.alvalix.sundry_market_clock.data.model.api.Location
import com.alvalix.sundry_market_clock.data.model.api.response.DeviceVerificationResponse
import com.alvalix.sundry_market_clock.data.model.api.response.LoginResponse
import com.alvalix.sundry_market_clock.utility.NetworkUtility
import java.util.UUID

/**
 * Acts as its own spinner listener, so each spinner selection updates jobLocation, which
 * validateData checks before sending the login.
 */
class DeviceRegistrationFragment : Fragment(), AdapterView.OnItemSelectedListener {

    companion object {
        fun newInstance() = DeviceRegistrationFragment()
    }

    /**
     * Set in onActivityCreated, so it must not be touched from onCreateView.
     */
    private lateinit var viewModel: DeviceRegistrationViewModel
    /**
     * Holds the locations from the first observer; onResume fetches again only while this list is
     * empty.
     */
    private var locationList: List<Location> = ArrayList()
    private val networkUtility = NetworkUtility()
    private lateinit var rootView: View
    private lateinit var appPreference: AppPreference

    private lateinit var jobLocationSpinner: Spinner
    private lateinit var locationManager: LocationManager
    /**
     * Set from getDeviceId in onActivityCreated and again on each button press; validateData stops
     * silently if it is blank.
     */
    private lateinit var deviceId: String
    private lateinit var jobLocation: String

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Hides the activity's toolbar while this screen is shown.
        requireActivity().findViewById<Toolbar>(R.id.toolbar).visibility = View.INVISIBLE
        locationManager = LocationManager(requireContext())
        appPreference = AppPreference(requireContext())
        // Sets the camera choices to "SelfieCamera" each time the view is created, replacing any
        // saved choice.
        appPreference.saveAttendanceCameraChoice("SelfieCamera")
        appPreference.saveEnrollmentCameraChoice("SelfieCamera")

        rootView = inflater.inflate(R.layout.fragment_device_registration, container, false)
        rootView.findViewById<TextInputEditText>(R.id.user_name_et)
            .onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                // Clears the hint while the field has focus and puts it back when focus leaves.
                if (hasFocus) {
                    view!!.findViewById<TextInputEditText>(R.id.user_name_et).hint = ""
                } else {
                    view!!.findViewById<TextInputEditText>(R.id.user_name_et).setHint("Enter your user name")
                }
            }
        }
        rootView.findViewById<MaterialButton>(R.id.register_device_btn).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                registerDevice()
            }
        })


        // Location updates start only when all required permissions are granted; otherwise the
        // request result is handled in onRequestPermissionsResult under request code 10.
        if (allPermissionsGranted()) {
            locationManager.checkDeviceLocation()
            locationManager.startLocationUpdates()
        } else {
            requestPermissions(REQUIRED_PERMISSIONS, 10)
        }

        Log.d("Device ID", appPreference.deviceIdentification())
        jobLocationSpinner = rootView.findViewById<Spinner>(R.id.job_location_spinner)
        // "nil" until a location is picked from the spinner
        jobLocation = "nil"
        return rootView
    }

    /**
     * With no connection, the form is hidden and only the no-network text is shown. With a
     * connection, the cached login check also runs.
     */
    private fun checkNetworkConnection() {
        val formLayout = rootView.findViewById<LinearLayout>(R.id.form_layout)
        val noNetworkTextView = rootView.findViewById<TextView>(R.id.no_network_text_view)
        if (!networkUtility.isNetworkConnected(requireContext())) {
            formLayout.visibility = View.GONE
            noNetworkTextView.visibility = View.VISIBLE
        } else {
            formLayout.visibility = View.VISIBLE
            noNetworkTextView.visibility = View.GONE
            checkLogin()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The locations observer is bound to viewLifecycleOwner, so it stops when the view is
        // destroyed, not when the fragment is.
        viewModel = ViewModelProviders.of(this).get(DeviceRegistrationViewModel::class.java)
        viewModel.getLocations().observe(viewLifecycleOwner, object : Observer<List<Location>> {
            override fun onChanged(locations: List<Location>) {
                locationList = locations.toMutableList()
                initializeSpinner(locations)
            }
        })

        checkNetworkConnection()

        // The device id is made (or loaded) before any login call, so a stored id exists before
        // the server is contacted.
        deviceId = getDeviceId()
        verifyLogin()
        // A device already marked as registered skips the form at once. verifyLogin's observer may
        // also navigate later.
        if (appPreference.isDeviceRegistered()) {
            findNavController().navigate(R.id.nav_home)
        }
        viewModel.getAboutInformation()
    }

    private fun checkDeviceRegistration() {
        // Verification is asked for only when a device id is already stored. A null response shows
        // a toast, and any status other than "pending" or "approved" changes nothing.
        if (!appPreference.deviceIdentification().isBlank()) {
            viewModel.verifyDevice().observe(viewLifecycleOwner,
                Observer<DeviceVerificationResponse> { deviceVerificationResponse ->
                    if (deviceVerificationResponse == null) {
                        Toast.makeText(requireContext(), "Device not registered", Toast.LENGTH_LONG)
                            .show()
                        return@Observer
                    }
                    if (deviceVerificationResponse.data.status == "pending") {
                        waitingApprovalLayout()
                    }
                    if (deviceVerificationResponse.data.status == "approved") {
                        findNavController().navigate(R.id.nav_home)
                    }
                })
        }
    }

    /**
     * Refreshes the stored login with the server. Whatever response comes back is saved, even an
     * unsuccessful one, but the screen goes home only when the response has success set and the
     * device status is "approved". The error half of the pair is ignored.
     */
    private fun verifyLogin() {
        if (appPreference.loginInformation() != null) {
            val loginInfo = appPreference.loginInformation()!!
            viewModel.verifyLogin(loginInfo).observe(viewLifecycleOwner,
                Observer<Pair<ANError?, LoginResponse?>> { response ->
                    if (response.second != null) {
                        appPreference.saveLoginInformation(response.second!!)
                        if (response.second!!.success) {
                            if (response.second!!.device.status == "approved") {
                                findNavController().navigate(R.id.nav_home)
                            }
                        }
                    }

                })
        }
    }

    /**
     * Uses only the cached login info, with no network call. Any status other than "approved" (for
     * example "pending") switches to the waiting layout.
     */
    private fun checkLogin() {
        if (appPreference.loginInformation() != null) {
            val loginInfo = appPreference.loginInformation()!!
            if(loginInfo.device.status == "approved"){
                findNavController().navigate(R.id.nav_home)
            }else{
                waitingApprovalLayout()
            }
        }
    }

    /**
     * Position 0 is always the "Select Location" placeholder, so the real entries are shifted by
     * one. For example, locations [A, B] give ["Select Location", A, B], and picking position 2
     * sets jobLocation to B.
     */
    private fun initializeSpinner(locations: List<Location>) {
        val jobLocations: MutableList<String> = ArrayList()
        jobLocations.add("Select Location")
        for (location: Location in locations) {
            jobLocations.add(location.jobLocation)
        }

        jobLocationSpinner = rootView.findViewById<Spinner>(R.id.job_location_spinner)
        jobLocationSpinner.adapter = ArrayAdapter<String>(
            requireContext(),
            R.layout.support_simple_spinner_dropdown_item,
            jobLocations
        )
        // Setting the listener after the adapter means the spinner's initial report of position 0
        // gives the placeholder text, which validateData rejects.
        jobLocationSpinner.onItemSelectedListener = this
    }

    /**
     * The id is read again on each press, so it is the same persisted id unless preferences were
     * cleared.
     */
    private fun registerDevice() {
        deviceId = getDeviceId()
        Log.d("Device ID", deviceId)
        validateData()
    }

    /**
     * The checks run in order and stop at the first failure: blank name, name shorter than 3
     * characters ("Al" fails, "Ali" passes), blank access code, blank device id (with no message),
     * then no location chosen.
     */
    private fun validateData() {
        val userName: String =
            view!!.findViewById<TextInputEditText>(R.id.user_name_et).text.toString()

        if (userName.isBlank()) {
            view!!.findViewById<TextInputEditText>(R.id.user_name_et).error = "Enter a name"
            return
        }

        if (userName.length < 3) {
            view!!.findViewById<TextInputEditText>(R.id.user_name_et).error = "Name too short"
            return
        }

        val accessCode =
            view!!.findViewById<TextInputEditText>(R.id.company_access_code_et).text.toString()
        if (accessCode.isBlank()) {
            view!!.findViewById<TextInputEditText>(R.id.company_access_code_et).error =
                "Invalid access code"
            return
        }

        if (deviceId.isBlank()) {
            return
        }

        // "nil" means the spinner never reported a selection; "Select Location" below means the
        // placeholder is still chosen.
        if (jobLocation == "nil"){
            val snackBar = Snackbar.make(jobLocationSpinner, "Please select a work location", Snackbar.LENGTH_LONG)
            snackBar.show()
            return
        }

        if (jobLocation == "Select Location"){
            val snackBar = Snackbar.make(jobLocationSpinner, "Please select a work location", Snackbar.LENGTH_LONG)
            snackBar.show()
            return
        }




        // The button is disabled while the request runs so it cannot be sent twice. It is enabled
        // again only on the failure branches.
        rootView.findViewById<MaterialButton>(R.id.register_device_btn).isEnabled = false
        rootView.findViewById<ProgressBar>(R.id.loading_progress_bar).visibility = View.VISIBLE

        // A response with success and status "approved" goes home. A response with success but any
        // other status shows the waiting layout. A missing or unsuccessful response shows "Invalid
        // access code" and restores the button and spinner state.
        viewModel.login(accessCode, userName, jobLocation)
            .observe(viewLifecycleOwner, Observer<Pair<ANError?, LoginResponse?>> {
                        if (it.second != null) {
                            if (it.second!!.success) {
                                if (it.second!!.device.status == "approved") {
                                    findNavController().navigate(R.id.nav_home)
                                } else {
                                    waitingApprovalLayout()
                                }
                            } else {
                                Snackbar.make(requireView(), "Invalid access code", Snackbar.LENGTH_LONG)
                                    .show()
                                rootView.findViewById<MaterialButton>(R.id.register_device_btn)
                                    .isEnabled = true
                                rootView.findViewById<ProgressBar>(R.id.loading_progress_bar).visibility =
                                    View.GONE
                            }

                        } else {
                            Snackbar.make(requireView(), "Invalid access code", Snackbar.LENGTH_LONG).show()
                            rootView.findViewById<MaterialButton>(R.id.register_device_btn).isEnabled =
                                true
                            rootView.findViewById<ProgressBar>(R.id.loading_progress_bar).visibility =
                                View.GONE
                        }
                })
    }

    /**
     * Hides every input and the button, so the form cannot be sent again from this view. Only the
     * success text stays visible.
     */
    private fun waitingApprovalLayout() {

        rootView.findViewById<ProgressBar>(R.id.loading_progress_bar).visibility = View.GONE
        rootView.findViewById<MaterialButton>(R.id.register_device_btn).visibility = View.GONE
        rootView.findViewById<TextView>(R.id.registration_text).visibility = View.GONE
        rootView.findViewById<TextView>(R.id.registration_text_succesfull).visibility = View.VISIBLE
        rootView.findViewById<TextInputLayout>(R.id.company_access_code_ti).visibility = View.GONE
        rootView.findViewById<TextInputLayout>(R.id.user_name_ti).visibility = View.GONE
        rootView.findViewById<TextView>(R.id.select_location_text_view).visibility = View.GONE
        rootView.findViewById<Spinner>(R.id.job_location_spinner).visibility = View.GONE

    }

    /**
     * Makes a random UUID only the first time and stores it, so later calls return the same id.
     */
    private fun getDeviceId(): String {
        var appId = appPreference.deviceIdentification()
        if (appId.isEmpty()) {
            appId = UUID.randomUUID().toString()
            appPreference.saveDeviceIdentification(appId)
        }
        return appId
    }

    /**
     * Each selection also re-checks the device location. The chosen text is kept as-is, including
     * the placeholder.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        locationManager.checkDeviceLocation()
        jobLocation = parent?.getItemAtPosition(position).toString()
    }


    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {

        // Code 10 matches the request made in onCreateView. When granted, MainActivity is
        // restarted and this activity is finished, so the flow starts over with permissions in
        // place. When denied, the activity is simply finished.
        if (requestCode == 10) {
            if (allPermissionsGranted()) {
                locationManager.checkDeviceLocation()
                locationManager.startLocationUpdates()
                startActivity(Intent(requireContext(), MainActivity::class.java))
                requireActivity().finish()
            } else {
                Toast.makeText(
                    requireContext(),
                    "Permissions not granted by the user.",
                    Toast.LENGTH_SHORT
                ).show()
                requireActivity().finish()

            }
        }

    }

    /**
     * Returns false at the first permission that is not granted, so all three must be held for
     * true.
     */
    private fun allPermissionsGranted(): Boolean {
        for (permission in REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(
                    requireContext().applicationContext,
                    permission
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return false
            }
        }
        return true

    }

    override fun onResume() {
        super.onResume()
        verifyLogin()
        // Location updates start again here, as onPause stopped them.
        locationManager.startLocationUpdates()
        // The cached login check runs again on each resume, so a status saved by verifyLogin is
        // reflected when the user comes back.
        checkLogin()
        checkNetworkConnection()

        // This second observer only rebuilds the spinner and does not fill locationList.
        if (locationList.count()<1){
            viewModel.getLocations().observe(viewLifecycleOwner, object  : Observer<List<Location>> {
                override fun onChanged(locations: List<Location>) {
                    initializeSpinner(locations)
                }
            })
        }
    }

    override fun onPause() {
        super.onPause()
        // Updates are stopped in both onPause and onStop; onResume starts them again.
        locationManager.stopLocationUpdates()
    }

    override fun onStop() {
        super.onStop()
        locationManager.stopLocationUpdates()
    }

    /**
     * Schedules MainActivity to start about 100 ms later through AlarmManager, then ends the
     * process. Request code 123 with FLAG_CANCEL_CURRENT replaces any pending intent that has the
     * same code.
     */
    fun restartApp() {
        val intent = Intent(requireContext(), MainActivity::class.java)
        val mPendingIntentId = 123
        val mPendingIntent = PendingIntent.getActivity(requireContext(), mPendingIntentId, intent, PendingIntent.FLAG_CANCEL_CURRENT)
        val mgr: AlarmManager = requireContext().getSystemService(Context.ALARM_SERVICE) as AlarmManager
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent)
        System.exit(0)
    }

}

/**
 * Location for every attendance and device call, and the camera the attendance screens use.
 */
private val REQUIRED_PERMISSIONS = arrayOf(
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION,
    Manifest.permission.CAMERA
)
