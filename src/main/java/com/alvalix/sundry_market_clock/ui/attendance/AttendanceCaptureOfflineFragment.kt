/*
 * Offline attendance: the continue button checks the staff code. A clock-in then opens the camera
 * and queues the attendance once the saved photo comes back; a clock-out is queued at once. Both
 * send the current time and the location last saved in AppPreference, with empty strings where
 * none was saved, then show a toast and return to home. A requestType other than the two handled
 * strings does nothing after the check.
 */
package com.alvalix.sundry_market_clock.ui.attendance

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.alvalix.sundry_market_clock.R
import com.alvalix.sundry_market_clock.data.local.prefs.AppPreference

/**
 * Takes a staff code, and for a clock-in a photo, while there is no network, and queues the
 * attendance to be sent once the network is back.
 */
class AttendanceCaptureOfflineFragment : Fragment() {

    private val attendanceViewModel: AttendanceViewModel by viewModels()
    private lateinit var appPreference: AppPreference
    private lateinit var requestType: String
    private lateinit var staffCodeET: TextInputEditText

    /**
     * Registered while the fragment is constructed, as the result API requires. A cancelled shot,
     * or one without a bitmap, returns here without queueing and leaves the screen as it was.
     */
    private val takePhoto = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val image = savePhoto(requireContext(), result) ?: return@registerForActivityResult
        // The staff code is read from the field when the photo comes back, not when the button was
        // pressed.
        attendanceViewModel.offlineClockIn(
            staffCodeET.text.toString(),
            image,
            attendanceViewModel.getCurrentDateTime(),
            appPreference.deviceLocationLatitude().orEmpty(),
            appPreference.deviceLocationLongitude().orEmpty(),
            appPreference.deviceLocationAddress().orEmpty()
        )
        showQueuedAndGoHome()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_attendance_capture_offline, container, false)
        appPreference = AppPreference(requireContext())
        // A missing requestType argument throws here.
        requestType = requireArguments().getString("requestType")!!
        staffCodeET = view.findViewById(R.id.staff_code_et)
        view.findViewById<MaterialButton>(R.id.continue_btn).setOnClickListener {
            staffCodeET.error = null
            // Only the length is checked, so "SU" is refused and "SUN" passes; nothing here looks
            // the code up.
            if (staffCodeET.text.toString().length < 3) {
                staffCodeET.error = "Enter a valid staff Code"
                return@setOnClickListener
            }
            when (requestType) {
                "Clock-in" -> takePhoto.launch(imageCaptureIntent(appPreference.attendanceCameraChoice()))
                "Clock-out" -> {
                    attendanceViewModel.offlineClockOut(
                        staffCodeET.text.toString(),
                        attendanceViewModel.getCurrentDateTime(),
                        appPreference.deviceLocationLatitude().orEmpty(),
                        appPreference.deviceLocationLongitude().orEmpty(),
                        appPreference.deviceLocationAddress().orEmpty()
                    )
                    showQueuedAndGoHome()
                }
            }
        }
        return view
    }

    private fun showQueuedAndGoHome() {
        Toast.makeText(
            requireContext(),
            "$requestType saved, it will be sent when the internet connection is back",
            Toast.LENGTH_LONG
        ).show()
        // Pops everything above home and keeps home itself on top.
        findNavController().popBackStack(R.id.nav_home, false)
    }
}
