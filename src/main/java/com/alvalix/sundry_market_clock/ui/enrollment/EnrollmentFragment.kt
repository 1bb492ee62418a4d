/*
 * Takes a staff code typed by the user and, when it is non-blank and a network connection is
 * present, asks EnrollmentViewModel for the matching Employee. During the lookup the button is
 * disabled, a progress bar and text are shown and the keyboard is hidden. The observer registered
 * in getEmployee undoes that state when a result arrives. A null result marks the field invalid;
 * otherwise the employee is stored in employeeInfo and then passed to a confirmation bottom sheet,
 * so the store must happen before the sheet is shown.
 */
package com.alvalix.sundry_market_clock.ui.enrollment

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.alvalix.sundry_market_clock.R
import com.alvalix.sundry_market_clock.data.model.api.Employee
import com.alvalix.sundry_market_clock.utility.NetworkUtility

/**
 * A simple [Fragment] subclass.
 * Use the [EnrollmentFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class EnrollmentFragment : Fragment() {

    private lateinit var enrollmentButton : MaterialButton
    /**
     * viewModels() scopes the view model to this fragment, so it outlives configuration changes
     * while the fragment exists.
     */
    val enrollmentViewModel: EnrollmentViewModel by viewModels()
    val networkUtility = NetworkUtility()
    /**
     * Assigned only in the non-null branch of the getEmployee observer; reading it before then
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var employeeInfo: Employee


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_enrollment, container, false)
        enrollmentButton = view.findViewById(R.id.enrollment_btn)
        enrollmentButton.setOnClickListener {

            val userInput  = requireView().findViewById<TextInputEditText>(R.id.staff_code_et).text.toString()

            // isBlank treats an empty or whitespace-only entry alike, so "   " sets the error and
            // returns before any network check or lookup.
            if (userInput.isBlank()){
                requireView().findViewById<TextInputEditText>(R.id.staff_code_et).error = "Please enter staff code"
                return@setOnClickListener
            }

            if (networkUtility.isNetworkConnected(requireContext())) {

                requireView().findViewById<TextView>(R.id.no_connection_text).visibility = View.GONE
                // Disabled so a second lookup cannot be started while one is pending; both
                // observer branches turn it back on.
                enrollmentButton.isEnabled = false
                requireView().findViewById<ProgressBar>(R.id.verifying_staffcode_progress).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.verifying_staff_code_text).visibility = View.VISIBLE
                hideKeyboard(requireActivity())

                // getEmployee reads the staff code from the field again rather than taking
                // userInput.
                getEmployee()

            }else{
                // When offline, only this message changes: the button stays enabled and no lookup
                // is made.
                requireView().findViewById<TextView>(R.id.no_connection_text).visibility = View.VISIBLE
            }
        }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

    }


    fun hideKeyboard(activity: Activity) {
        val imm = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        //Find the currently focused view, so we can grab the correct window token from it.
        var view = activity.currentFocus
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = View(activity)
        }
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun getEmployee(){

        // Observing with viewLifecycleOwner ties delivery to the fragment's view, so the
        // requireView calls inside run only while that view exists; each emitted value runs this
        // block.
        enrollmentViewModel.getEmployee(requireView().findViewById<TextInputEditText>(R.id.staff_code_et).text.toString()).observe(this.viewLifecycleOwner, Observer { employee ->

            if (employee == null){
                enrollmentButton.isEnabled = true
                requireView().findViewById<ProgressBar>(R.id.verifying_staffcode_progress).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.verifying_staff_code_text).visibility = View.GONE
                // A null value is treated as "no employee for this code", and the progress UI is
                // cleared so the user can retry.
                requireView().findViewById<TextInputEditText>(R.id.staff_code_et).error = "Invalid Staff Code"
            }else{
                enrollmentButton.isEnabled = true
                requireView().findViewById<ProgressBar>(R.id.verifying_staffcode_progress).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.verifying_staff_code_text).visibility = View.GONE
                // Stored before the bottom sheet is created because
                // showEnrollmentConfirmationBottomSheet reads this field.
                employeeInfo = employee

                showEnrollmentConfirmationBottomSheet()
            }
        })

    }

    private fun showEnrollmentConfirmationBottomSheet() {

        val bottomSheet = EnrollmentConfirmationBottomSheetFragment.newInstance(employeeInfo)
        // Shown through childFragmentManager, so the sheet belongs to this fragment; the string is
        // its fragment tag.
        bottomSheet.show(childFragmentManager, "Attendance Task")
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment EnrollmentFragment.
         */
        fun newInstance() =
            EnrollmentFragment()
    }
}
