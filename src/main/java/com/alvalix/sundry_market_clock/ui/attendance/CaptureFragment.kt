package com.alvalix.sundry_market_clock.ui.attendance

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.google.gson.Gson
import com.alvalix.sundry_market_clock.R
import com.alvalix.sundry_market_clock.data.local.prefs.AppPreference
import com.alvalix.sundry_market_clock.data.model.api.Employee

/**
 * Takes the photo for a clock-in, a clock-out or an enrollment through the camera app, then hands
 * it to the attendance sheet.
 */
class CaptureFragment : Fragment() {

    private lateinit var attendanceTask: String
    private var employee: Employee? = null

    private val takePhoto = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val image = savePhoto(requireContext(), result)
        if (image == null) {
            findNavController().navigate(CaptureFragmentDirections.actionAttendanceCaptureFragmentToHomeFragment())
            return@registerForActivityResult
        }
        // Shown in this fragment's own manager, so the sheet's findNavController() reaches the graph
        AttendanceBottomSheetFragment.newInstance(image, attendanceTask, requireView(), employee)
            .show(childFragmentManager, "Attendance Task")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        attendanceTask = requireArguments().getString("attendanceTask")!!
        // The employee travels as JSON; "0" is the argument's default, when there is none
        employee = requireArguments().getString("employee")?.takeIf { it != "0" }
            ?.let { Gson().fromJson(it, Employee::class.java) }
        return inflater.inflate(R.layout.fragment_capture, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (savedInstanceState != null) return
        val appPreference = AppPreference(requireContext())
        val cameraChoice = if (attendanceTask == "Enrollment") {
            appPreference.enrollmentCameraChoice()
        } else {
            appPreference.attendanceCameraChoice()
        }
        takePhoto.launch(imageCaptureIntent(cameraChoice))
    }
}
