/*
 * Runs one attendance action (enrollment, clock-in or clock-out) from a captured image inside a
 * bottom sheet. newInstance packs the image path, the action name and an optional employee as JSON
 * into the arguments. onCreateView unpacks them, and onActivityCreated starts the upload. When the
 * upload yields a URL, uploadImage picks the action by the same name the continue button uses, and
 * that action sends its request with the stored URL. Every finished action posts a system
 * notification with the server's message and resets navigation to the home screen.
 */
package com.alvalix.sundry_market_clock.ui.attendance

import android.Manifest
import android.app.NotificationManager
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import com.alvalix.sundry_market_clock.R
import com.alvalix.sundry_market_clock.data.model.api.Employee
import com.alvalix.sundry_market_clock.data.model.other.Notification
import com.alvalix.sundry_market_clock.utility.sendNotification

import java.io.File

class AttendanceBottomSheetFragment() : BottomSheetDialogFragment() {

    private lateinit var viewModelAttendance: AttendanceViewModel
    private lateinit var rootView: View
    private lateinit var staffCodeET: TextInputEditText
    private lateinit var continueButton: MaterialButton
    /**
     * Local capture file; the upload reads it, and it is deleted once a URL comes back.
     */
    private lateinit var image: File
    /**
     * One of "Enrollment", "Clock-in" or "Clock-out"; any other value makes both dispatch points
     * do nothing.
     */
    private lateinit var attendance: String
    private lateinit var parent: View
    /**
     * Set only when the arguments hold employee JSON. enrollEmployee checks for that, while the
     * staff-code methods read it directly.
     */
    private lateinit var employee: Employee
    /**
     * Filled by the upload observer before it dispatches, and every action method sends this URL.
     */
    private lateinit var uploadedImageUrl: String

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The !! operators make a missing "image" or "attendance" argument throw here, so the
        // fragment has to be created through newInstance.
        image = File(requireArguments().getString("image")!!)
        attendance = requireArguments().getString("attendance")!!
        // Gson rebuilds the Employee from the JSON that newInstance wrote; without that key the
        // field stays uninitialized.
        requireArguments().getString("employee")?.let { employee = Gson().fromJson(it, Employee::class.java) }
        rootView = inflater.inflate(R.layout.fragment_attendance_bottomsheet, container, false)
        staffCodeET = rootView.findViewById(R.id.staff_code_et)
        continueButton = rootView.findViewById(R.id.continue_btn)
        // Pressing continue re-runs the same action as the upload observer does, using the URL the
        // upload stored.
        continueButton.setOnClickListener {
            when (attendance) {
                "Enrollment" -> {
                    enrollEmployee()
                }
                "Clock-in" -> {
                    clockInWithStaffCode()
                }
                "Clock-out" -> {
                    clockOutWithStaffCode()
                }
            }
        }
        return rootView
    }


    private fun dismissDialog(){
        // Dismisses the sheet once 15000 ms pass; the 1000 ms ticks do nothing, so only onFinish
        // has an effect.
        val dismissTimer = object :CountDownTimer(15000L,1000L){
            override fun onTick(millisUntilFinished: Long) {}

            override fun onFinish() {
                dismiss()
            }
        }
        dismissTimer.start()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModelAttendance = ViewModelProvider(this).get(AttendanceViewModel::class.java)
        // The upload starts as soon as the view model exists; the file, the attendance type and
        // the employee are read from the arguments in onCreateView.
        uploadImage(image)
    }

    override fun onResume() {
        super.onResume()
    }



    override fun onStop() {
        super.onStop()
    }

    private fun uploadImage(image:File) {
        // The progress layout is shown before the request so the wait is visible; each action
        // later sets its own text on the same progress_text view.
        rootView.findViewById<LinearLayout>(R.id.progress_layout).visibility = View.VISIBLE
        rootView.findViewById<TextView>(R.id.progress_text).text = "Syncing with server, please wait"
        // Observing with viewLifecycleOwner stops delivery once the sheet's view is destroyed, so
        // a late reply does not touch a dead view.
        viewModelAttendance.uploadImage(image).observe(viewLifecycleOwner, Observer { imageUrl ->
            if(imageUrl.isNullOrBlank()){
                Toast.makeText(
                    requireContext(),
                    "Could not communicate with server, please try again",
                    Toast.LENGTH_LONG
                ).show()
                dismiss()
                return@Observer
            }

            Log.d("imageUrl", imageUrl)
            // Stored before dispatch because each action method reads this field, not the
            // observer's value.
            uploadedImageUrl = imageUrl
            when (attendance) {
                "Enrollment" -> {
                    enrollEmployee()
                }
                "Clock-in" -> {
                    clockInWithStaffCode()
                }
                "Clock-out" -> {
                    clockOutWithStaffCode()
                }
            }

            // Delete Uploaded Image
            try{
                // Runs right after the action has started its own request, not after that request
                // finishes. The blank-URL path returns earlier and keeps the file.
                image.delete()
            }catch (se: Exception){

            }
        })
    }

    /**
     * Branches on the server message text, checked top to bottom so the first matching phrase
     * wins. The first three branches reveal the staff-code entry instead of finishing.
     */
    private fun clockInAutomatic(imageUrl: String) {
        rootView.findViewById<TextView>(R.id.progress_text).text = "Detecting face in image"
        viewModelAttendance.clockInAutomatic(imageUrl)
            .observe(viewLifecycleOwner, Observer { responses ->
                val message = responses!!.second!!.message

                when {
                    // This branch hides the whole progress layout, while the two later branches
                    // keep it and hide only the spinner so their prompt text stays visible.
                    message.contains("Face recognition disabled") -> {
                        rootView.findViewById<LinearLayout>(R.id.staff_code_layout).visibility = View.VISIBLE
                        rootView.findViewById<LinearLayout>(R.id.progress_layout).visibility = View.GONE
                    }

                    message.contains("Sorry could not detect face in image") -> {
                        rootView.findViewById<LinearLayout>(R.id.staff_code_layout).visibility = View.VISIBLE
                        rootView.findViewById<ProgressBar>(R.id.loading_progress_bar).visibility = View.GONE
                        rootView.findViewById<TextView>(R.id.progress_text).text = "Could not identify you enter your staff code to continue"
                    }

                    message.contains("Sorry could not identify you") -> {
                        rootView.findViewById<LinearLayout>(R.id.staff_code_layout).visibility = View.VISIBLE
                        rootView.findViewById<ProgressBar>(R.id.loading_progress_bar).visibility = View.GONE
                        rootView.findViewById<TextView>(R.id.progress_text).text = "Could not identify you enter your staff code to continue"
                    }

                    else -> {
                        // Any other message ends the flow, whatever the success flag in the body
                        // says.
                        buildAndSendNotification("Clock In Status", message, responses.second!!.success)
                        // Popping home inclusively and then navigating to it again leaves a single
                        // fresh home screen on top of the back stack.
                        findNavController().popBackStack(R.id.nav_home, true)
                        findNavController().navigate(R.id.nav_home)
                    }
                }
            })
    }

    private fun showStaffCodeLayout(){
        rootView.findViewById<LinearLayout>(R.id.staff_code_layout).visibility = View.VISIBLE
        rootView.findViewById<TextView>(R.id.progress_text).text = "Enter staff code below"
    }

    private fun hideStaffCodeLayout(){
        rootView.findViewById<LinearLayout>(R.id.staff_code_layout).visibility = View.VISIBLE
    }

    private fun buildAndSendNotification(title:String, message:String , status:Boolean){
        // The lookup result is cast to NotificationManager, and sendNotification is given the
        // application context rather than the fragment's.
        val notificationManager = ContextCompat.getSystemService(requireContext(), NotificationManager::class.java) as NotificationManager
        val customNotification = Notification (title, message ,status)
        notificationManager.sendNotification(customNotification, requireContext().applicationContext)
    }

    /**
     * Same message handling as clockInAutomatic, except that the disabled-recognition branch also
     * sets a prompt and the final notification is titled "Clock Out Status".
     */
    private fun clockOutAutomatic(imageUrl: String) {
        rootView.findViewById<TextView>(R.id.progress_text).text = "Detecting face in image"
        viewModelAttendance.clockOutAutomatic(imageUrl)
            .observe(viewLifecycleOwner, Observer { responses ->
                val message = responses!!.second!!.message
                when {
                    message.contains("Face recognition disabled") -> {
                        rootView.findViewById<TextView>(R.id.progress_text).text =
                            "Enter your staff code to continue"
                        rootView.findViewById<LinearLayout>(R.id.staff_code_layout).visibility =
                            View.VISIBLE
                        rootView.findViewById<LinearLayout>(R.id.progress_layout).visibility =
                            View.GONE
                    }
                    message.contains("Sorry could not detect face in image") -> {
                        rootView.findViewById<LinearLayout>(R.id.staff_code_layout).visibility = View.VISIBLE
                        rootView.findViewById<ProgressBar>(R.id.loading_progress_bar).visibility = View.GONE
                        rootView.findViewById<TextView>(R.id.progress_text).text = "Could not identify you enter your staff code to continue"
                    }
                    message.contains("Sorry could not identify you") -> {
                        rootView.findViewById<LinearLayout>(R.id.staff_code_layout).visibility = View.VISIBLE
                        rootView.findViewById<ProgressBar>(R.id.loading_progress_bar).visibility = View.GONE
                        rootView.findViewById<TextView>(R.id.progress_text).text = "Could not identify you enter your staff code to continue"
                    }
                    else -> {
                        buildAndSendNotification("Clock Out Status", message, responses.second!!.success)
                        findNavController().popBackStack(R.id.nav_home, true)
                        findNavController().navigate(R.id.nav_home)
                    }
                }

            })
    }

    private fun clockInWithStaffCode() {
        // The code comes from the employee in the arguments, not from staffCodeET, which only
        // shows the error. For example, "123" has length 3, fails the check, and no request is
        // sent.
        val staffCode = employee.staffCode
        if (staffCode.length < 4) {
            staffCodeET.error = "Invalid Staff Code"
            return
        }
        // Shows the spinner again because the automatic branches may have hidden it, then swaps
        // the staff-code entry for the progress view.
        rootView.findViewById<ProgressBar>(R.id.loading_progress_bar).visibility = View.VISIBLE
        rootView.findViewById<LinearLayout>(R.id.staff_code_layout).visibility = View.GONE
        rootView.findViewById<LinearLayout>(R.id.progress_layout).visibility = View.VISIBLE
        rootView.findViewById<TextView>(R.id.progress_text).text = "Clocking in with Staff Code"
        viewModelAttendance.clockInWithStaffCode(staffCode,uploadedImageUrl)
            .observe(viewLifecycleOwner, Observer {
                // Any reply, success or not, becomes a notification and ends on the home screen;
                // success only sets the notification status. No reply (null) is a failure.
                val message = it?.second?.message ?: "Could not communicate with server, please try again"
                buildAndSendNotification("Clock In Status", message, it?.second?.success == true)
                findNavController().popBackStack(R.id.nav_home, true)
                findNavController().navigate(R.id.nav_home)
            })
    }


    private fun clockOutWithStaffCode() {
        // Same check as clock-in; for example, "12345" has length 5 and passes.
        val staffCode = employee.staffCode
        if (staffCode.length < 4) {
            staffCodeET.error = "Invalid Staff Code"
            return
        }

        // INVISIBLE keeps the entry's space in the layout, unlike the GONE used in clock-in.
        rootView.findViewById<LinearLayout>(R.id.staff_code_layout).visibility = View.INVISIBLE
        rootView.findViewById<LinearLayout>(R.id.progress_layout).visibility = View.VISIBLE
        rootView.findViewById<TextView>(R.id.progress_text).text = "Clocking out with Staff Code"
        viewModelAttendance.clockOutWithStaffCode(staffCode,uploadedImageUrl)
            .observe(viewLifecycleOwner, Observer {
                // A null reply or a missing body falls back to the connection error text and a
                // failed status, as in clock-in.
                val message = it?.second?.message ?: "Could not communicate with server, please try again"
                buildAndSendNotification("Clock Out Status", message, it?.second?.success == true)
                findNavController().popBackStack(R.id.nav_home, true)
                findNavController().navigate(R.id.nav_home)
            })
    }

    private fun enrollEmployee() {
        // The employee exists only when newInstance received one; without it, enrollment shows a
        // toast and leaves the sheet open.
        if (!::employee.isInitialized) {
            Toast.makeText(requireContext(), "No employee data found", Toast.LENGTH_LONG).show()
            return
        }
        rootView.findViewById<LinearLayout>(R.id.staff_code_layout).visibility = View.INVISIBLE
        rootView.findViewById<LinearLayout>(R.id.progress_layout).visibility = View.VISIBLE
        rootView.findViewById<TextView>(R.id.progress_text).text = "Enrolling you please wait"
        // Unlike the staff-code actions, enrollment applies no length check to the staff code.
        val staffCode = employee.staffCode

        viewModelAttendance.enroll(staffCode, uploadedImageUrl).observe(viewLifecycleOwner, Observer {
            val message = it?.second?.message ?: "Could not communicate with server, please try again"
            buildAndSendNotification("Enrollment Status", message, it?.second?.success == true)
            findNavController().popBackStack(R.id.nav_home, true)
            findNavController().navigate(R.id.nav_home)
        })
    }

    companion object {
        /**
         * employeeObject may be null; then no "employee" key is written, and only enrollEmployee
         * checks for its absence.
         */
        fun newInstance(
            imageFile: File,
            attendanceType: String,
            parentView: View,
            employeeObject: Employee?
        ): AttendanceBottomSheetFragment {
            val attendanceBottomSheetFragment = AttendanceBottomSheetFragment()
            val args = Bundle()
            employeeObject?.let {
                args.putString("employee", Gson().toJson(it))
            }
            // The file, the type and the employee go into the arguments, so a fragment recreated
            // by the system has them; the parent view lives only in its field.
            args.putString("image", imageFile.path)
            args.putString("attendance", attendanceType)
            attendanceBottomSheetFragment.apply {
                parent = parentView
            }
            attendanceBottomSheetFragment.arguments = args
            return attendanceBottomSheetFragment
        }
    }
}

private val REQUIRED_PERMISSIONS = arrayOf(Manifest.permission.CAMERA)
private const val REQUEST_CODE_PERMISSIONS = 10
