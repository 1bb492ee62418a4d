package com.alvalix.sundry_market_clock.ui.enrollment

import android.app.NotificationManager
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.alvalix.sundry_market_clock.R
import com.alvalix.sundry_market_clock.data.model.api.Employee
import com.alvalix.sundry_market_clock.data.model.other.Notification
import com.alvalix.sundry_market_clock.utility.sendNotification

/**
 * Bottom sheet asking the user to confirm enrollment of one employee before moving on to capture.
 */
class EnrollmentConfirmationBottomSheetFragment : BottomSheetDialogFragment() {
    /**
     * Read back from the arguments in onCreateView, so a copy the system recreates after a
     * configuration change has it too.
     */
    private lateinit var employee: Employee
    private lateinit var rootView: View

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        employee = Gson().fromJson(requireArguments().getString("employee"), Employee::class.java)
        rootView = inflater.inflate(R.layout.fragment_enrollment_confirmation_bottomsheet, container, false)
        rootView.findViewById<TextView>(R.id.employee_name_text).text = employee.fullName
        rootView.findViewById<TextView>(R.id.staff_code_text).text = employee.staffCode
        rootView.findViewById<TextView>(R.id.enrollment_confirmation_text).text =
            "You are about to enroll" +
                    " \n ${employee.fullName} \n" +
                    "  with staff code " +
                    "\n  ${employee.staffCode}" +
                    " \n tap on continue to proceed"

        // The employee travels as a JSON string together with the task name "Enrollment", so the
        // capture screen can rebuild the Employee and know which photo to take.
        rootView.findViewById<MaterialButton>(R.id.continue_btn).setOnClickListener {
            //navigate to the capture fragment passing the user data as well as the type of the clock in data
            //so the camera fragment would know what phototype to take
            val employeeJson = Gson().toJson(employee)

            val bundledType = bundleOf(
                "employee" to employeeJson,
                "attendanceTask" to "Enrollment"
            )
            findNavController().navigate(R.id.capture_fragment, bundledType)
        }

        return rootView
    }

    private fun dismissDialog() {
        // Counts down 15 seconds in 1-second ticks and closes the sheet at the end; ticks do
        // nothing.
        object : CountDownTimer(15000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {

            }

            override fun onFinish() {
                dismiss()
            }
        }.start()

    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

    }


    override fun onResume() {
        super.onResume()
    }

    companion object {

        /**
         * The employee travels in the arguments as JSON, so it is saved with the fragment.
         */
        fun newInstance(employee: Employee): EnrollmentConfirmationBottomSheetFragment {
            val args = Bundle()
            args.putString("employee", Gson().toJson(employee))
            val fragment = EnrollmentConfirmationBottomSheetFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onStop() {
        super.onStop()
    }

    private fun buildAndSendNotification(title: String, message: String, success: Boolean) {
        // getSystemService can return null; the cast turns that case into an exception instead of
        // a silent skip.
        val notificationManager = ContextCompat.getSystemService(requireContext(), NotificationManager::class.java) as NotificationManager

        val notification = Notification(
            title = title,
            body = message,
            success = success
        )

        // The application context is passed, so the notification does not keep a reference to this
        // fragment's activity.
        notificationManager.sendNotification(notification, requireContext().applicationContext)

    }
}
