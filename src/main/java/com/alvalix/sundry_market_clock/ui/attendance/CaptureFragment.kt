package com.alvalix.sundry_market_clock.ui.attendance

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.Camera
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.google.gson.Gson
import com.alvalix.sundry_market_clock.R
import com.alvalix.sundry_market_clock.data.local.prefs.AppPreference
import com.alvalix.sundry_market_clock.data.model.api.Employee
import com.alvalix.sundry_market_clock.utility.MediaPlayerUtility
import java.io.File

/**
 * Takes the photo for a clock-in, a clock-out or an enrollment through the camera app, then hands
 * it to the attendance sheet.
 */
class CaptureFragment : Fragment() {

    private lateinit var attendanceTask: String
    private var employee: Employee? = null

    /**
     * A cancelled or empty capture returns to home instead of opening the sheet.
     */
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
        // The caller must pass "attendanceTask"; if it is absent, this throws.
        attendanceTask = requireArguments().getString("attendanceTask")!!
        // The employee travels as JSON; "0" is the argument's default, when there is none
        employee = requireArguments().getString("employee")?.takeIf { it != "0" }
            ?.let { Gson().fromJson(it, Employee::class.java) }
        return inflater.inflate(R.layout.fragment_capture, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // After recreation the camera request is already out, and its result still arrives through
        // takePhoto. Launching again would open a second camera.
        if (savedInstanceState != null) return
        val appPreference = AppPreference(requireContext())
        // Enrollment has its own camera setting; clock-in and clock-out share the attendance
        // setting.
        val cameraChoice = if (attendanceTask == "Enrollment") {
            appPreference.enrollmentCameraChoice()
        } else {
            appPreference.attendanceCameraChoice()
        }
        takePhoto.launch(imageCaptureIntent(cameraChoice))
    }
}

/**
 * The camera app's image-capture request, asking for the back camera for "BackCamera" and for the
 * selfie camera otherwise.
 */
internal fun imageCaptureIntent(cameraChoice: String): Intent {
    // Any value other than "BackCamera", including an empty one, asks for the front camera.
    val selfie = cameraChoice != "BackCamera"
    // Camera apps may ignore both facing extras. No output Uri is given, so the answer is a small
    // bitmap in the "data" extra.
    return Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        .putExtra("android.intent.extras.CAMERA_FACING",
            if (selfie) Camera.CameraInfo.CAMERA_FACING_FRONT else Camera.CameraInfo.CAMERA_FACING_BACK)
        .putExtra("android.intent.extra.USE_FRONT_CAMERA", selfie)
}

/**
 * Saves the photo the camera app answered with, after the shutter sound; null when none was taken.
 */
internal fun savePhoto(context: Context, result: ActivityResult): File? {
    val photo = result.data?.getParcelableExtra<Bitmap>("data")
    // A non-OK result and a missing bitmap both count as no photo.
    if (result.resultCode != Activity.RESULT_OK || photo == null) return null
    MediaPlayerUtility(context).cameraCaptureSound()
    // The name carries the current millisecond, so successive photos in app-private storage don't
    // overwrite each other.
    val file = File(context.filesDir, "attendance_${System.currentTimeMillis()}.jpg")
    // JPEG at quality 90. The use block closes the file even if compress throws.
    file.outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    return file
}
