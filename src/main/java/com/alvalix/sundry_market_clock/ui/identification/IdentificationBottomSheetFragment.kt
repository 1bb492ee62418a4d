/*
 * Asks for a staff code, looks the employee up through HomeViewModel, shows their name, position
 * and job location, then navigates to the capture screen with the attendance task and the employee
 * as JSON. The sheet is made through newInstance, which puts the task into the arguments and hands
 * over the view whose navigation controller performs the move. The view switches between three
 * layouts: the continue button moves from staff code entry to progress, the lookup result moves to
 * the detail layout or back to entry, and cancel moves from detail back to entry. The view model
 * is only fetched in onActivityCreated, so clicks that start a lookup come after it is set.
 */
package com.alvalix.sundry_market_clock.ui.identification

import android.Manifest
import android.app.NotificationManager
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import com.alvalix.sundry_market_clock.R
import com.alvalix.sundry_market_clock.data.model.api.Employee
import com.alvalix.sundry_market_clock.data.model.other.Notification
import com.alvalix.sundry_market_clock.ui.home.HomeViewModel
import com.alvalix.sundry_market_clock.utility.sendNotification

class IdentificationBottomSheetFragment: BottomSheetDialogFragment() {

    /**
     * Fetched in onActivityCreated; ViewModelProvider(this) scopes it to this sheet, so it is a
     * separate instance from the one the home screen holds.
     */
    lateinit var viewModel: HomeViewModel
    lateinit var rootView: View
    lateinit var staffCodeET: TextInputEditText
    private lateinit var continueButton: MaterialButton
    /**
     * Set only when a lookup returns a non-null employee; the capture button's listener reads it,
     * and reading it before then throws.
     */
    lateinit var employee: Employee
    /**
     * Read back from the arguments in onCreateView, so a fragment the system recreates has it too.
     */
    lateinit var attendanceTask: String

    /**
     * Navigation runs on this view's controller rather than the sheet's own, since the sheet sits
     * outside the navigation host. A fragment the system recreates takes its parent fragment's
     * view.
     */
    private lateinit var parentView: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The !! makes a missing argument fail here; newInstance always puts a non-null task under
        // this key.
        attendanceTask = requireArguments().getString("attendanceTask")!!
        // The field is only empty when newInstance did not set it, as after the system recreates
        // the sheet; requireParentFragment throws if the sheet was not shown as a child of a
        // fragment.
        if (!::parentView.isInitialized) parentView = requireParentFragment().requireView()
        rootView = inflater.inflate(R.layout.fragment_identification_bottomsheet, container, false)


        staffCodeET = rootView.findViewById(R.id.staff_code_et)
        continueButton = rootView.findViewById(R.id.continue_btn)


        continueButton.setOnClickListener {

            staffCodeET.error = null

            // Codes shorter than three characters, such as "12", are refused before any lookup;
            // the length counts every character, spaces included.
            if(staffCodeET.text.toString().length < 3 ){
                this.staffCodeET.error = "Enter a valid staff Code"
                return@setOnClickListener
            }
            // Entry is hidden and progress shown while the lookup runs.
            rootView.findViewById<LinearLayout>(R.id.staff_code_layout).visibility = View.GONE
            rootView.findViewById<LinearLayout>(R.id.progress_layout).visibility = View.VISIBLE

            // Each click starts a new lookup and observes its LiveData for as long as this sheet's
            // view lives.
            viewModel.getEmployee(staffCodeET.text.toString()).observe(viewLifecycleOwner, Observer {

                // A null result means no employee matched the code; the sheet goes back to the
                // entry layout so another code can be tried.
                if(it == null){
                    Toast.makeText(requireContext(), "Employee not found", Toast.LENGTH_LONG).show()

                    rootView.findViewById<LinearLayout>(R.id.progress_layout).visibility = View.GONE
                    rootView.findViewById<LinearLayout>(R.id.staff_code_layout).visibility = View.VISIBLE

                    return@Observer
                }

                employee = it
                rootView.findViewById<TextView>(R.id.employee_name_text_view).text = employee.fullName
                rootView.findViewById<TextView>(R.id.employee_position_text_view).text = employee.position
                rootView.findViewById<TextView>(R.id.employee_job_location_text_view).text = employee.jobLocation

                rootView.findViewById<LinearLayout>(R.id.progress_layout).visibility = View.GONE
                rootView.findViewById<LinearLayout>(R.id.employee_detail_layout).visibility = View.VISIBLE
                // With a task of "In", for example, the button reads "Capture In".
                rootView.findViewById<MaterialButton>(R.id.continue_capture_btn).text = "Capture $attendanceTask"

            })
        }

        // The employee from an earlier lookup stays in the field until a later lookup replaces it.
        rootView.findViewById<MaterialButton>(R.id.cancel_btn).setOnClickListener {

            this.staffCodeET.error = null
            rootView.findViewById<LinearLayout>(R.id.employee_detail_layout).visibility = View.GONE
            rootView.findViewById<LinearLayout>(R.id.staff_code_layout).visibility = View.VISIBLE
        }


        rootView.findViewById<MaterialButton>(R.id.continue_capture_btn).setOnClickListener {

            // The employee crosses the navigation as a JSON string, because the action takes only
            // strings.
            val employeeStr = Gson().toJson(employee)
            val action = IdentificationBottomSheetFragmentDirections.actionHomeFragmentToCaptureFragment(attendanceTask, employeeStr)
            parentView.findNavController().navigate(action)
            // Closed here: kept, it would come back over home with a parent view that is gone
            dismiss()
        }


        // The entry layout is forced visible each time the view is built, whatever the layout file
        // sets.
        rootView.findViewById<LinearLayout>(R.id.staff_code_layout).visibility = View.VISIBLE

        return rootView
    }




    private fun dismissDialog(){

        object : CountDownTimer(15000, 1000) {

            // Callback function, fired on regular interval
            override fun onTick(millisUntilFinished: Long) {}

            // Callback function, fired
            // when the time is up
            override fun onFinish() {

                this@IdentificationBottomSheetFragment.dismiss()

            }
        }.start()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {


        }

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProvider(this).get(HomeViewModel::class.java)


    }

    override fun onResume() {
        super.onResume()
    }

    override fun onStop() {
        super.onStop()
    }

    private fun buildAndSendNotification(title: String, message: String, success: Boolean){

        val notificationManager = ContextCompat.getSystemService(requireContext(), NotificationManager::class.java) as NotificationManager

        val notification = Notification(title, message, success)

        notificationManager.sendNotification(notification, requireContext().applicationContext)
    }



    companion object{

        /**
         * The task goes into the arguments; the parent view is held only in a field.
         */
        fun newInstance(task: String, parentView: View): IdentificationBottomSheetFragment{

            val identificationBottomSheetFragment = IdentificationBottomSheetFragment()

            val args = Bundle()
            args.putString("attendanceTask", task)

            identificationBottomSheetFragment.arguments = args
            identificationBottomSheetFragment.parentView = parentView
            return identificationBottomSheetFragment
        }
    }
}

private const val REQUEST_CODE_PERMISSIONS: Int = 10

private val REQUIRED_PERMISSIONS: Array<String> = arrayOf(Manifest.permission.CAMERA)
