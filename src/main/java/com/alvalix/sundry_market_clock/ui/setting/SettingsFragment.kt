/*
 * Lets the user choose the front or back camera for attendance and for enrollment, and saves each
 * choice to AppPreference the moment it changes. onCreateView inflates the layout and creates the
 * preference store before initializeViews runs, because initializeViews reads both lateinit
 * fields. initializeViews first checks the radio buttons to match the stored choices and only then
 * attaches listeners, so this initial seeding writes nothing back.
 */
package com.alvalix.sundry_market_clock.ui.setting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.alvalix.sundry_market_clock.R
import com.alvalix.sundry_market_clock.data.local.prefs.AppPreference

class SettingsFragment : Fragment() {

    private lateinit var viewModel: SettingsViewModel
    private lateinit var appPreference: AppPreference
    private lateinit var rootView: View

    /**
     * Hold only the latest selection made on this screen, not the stored value; each starts as
     * "SelfieCamera" and changes when a button becomes checked.
     */
    private var attendanceCamera: String = "SelfieCamera"
    private var enrollmentCamera: String = "SelfieCamera"
    /**
     * When false, the stored choices are not applied and the buttons keep their layout state.
     */
    var default = true

    companion object {
        fun newInstance() = SettingsFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_settings, container, false)
        appPreference = AppPreference(requireContext())
        // Must run after rootView and appPreference are assigned, or reading either lateinit field
        // throws.
        initializeViews()
        return rootView
    }

    private fun initializeViews() {
        val attendanceSelfieCamera = rootView.findViewById<RadioButton>(R.id.attendance_radio_selfie_camera)
        val attendanceBackCamera = rootView.findViewById<RadioButton>(R.id.attendance_radio_back_camera)
        val enrollmentSelfieCamera = rootView.findViewById<RadioButton>(R.id.enrollment_radio_selfie_camera)
        val enrollmentBackCamera = rootView.findViewById<RadioButton>(R.id.enrollment_radio_back_camera)

        if (default) {
            // Any stored value other than exactly "SelfieCamera", for example "BackCamera", checks
            // the back camera button.
            if (appPreference.attendanceCameraChoice() == "SelfieCamera") {
                attendanceSelfieCamera.isChecked = true
                attendanceBackCamera.isChecked = false
            } else {
                attendanceSelfieCamera.isChecked = false
                attendanceBackCamera.isChecked = true
            }
            if (appPreference.enrollmentCameraChoice() == "SelfieCamera") {
                enrollmentSelfieCamera.isChecked = true
                enrollmentBackCamera.isChecked = false
            } else {
                enrollmentSelfieCamera.isChecked = false
                enrollmentBackCamera.isChecked = true
            }
        }

        // Unchecked events are ignored, so switching cameras saves once, from the button that
        // became checked.
        attendanceSelfieCamera.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                attendanceCamera = "SelfieCamera"
                updateAttendanceCameraChoice()
            }
        }
        attendanceBackCamera.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                attendanceCamera = "BackCamera"
                updateAttendanceCameraChoice()
            }
        }
        enrollmentSelfieCamera.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                enrollmentCamera = "SelfieCamera"
                updateEnrollmentCameraChoice()
            }
        }
        enrollmentBackCamera.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                enrollmentCamera = "BackCamera"
                updateEnrollmentCameraChoice()
            }
        }
    }

    private fun updateAttendanceCameraChoice() {
        appPreference.saveAttendanceCameraChoice(attendanceCamera)
    }
    private fun updateEnrollmentCameraChoice() {
        appPreference.saveEnrollmentCameraChoice(enrollmentCamera)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to this fragment, so the ViewModel lasts until the fragment is finally destroyed.
        viewModel = ViewModelProviders.of(this).get(SettingsViewModel::class.java)
    }
}
