/*
 * Shows a staff code field and a capture button. Each tap checks the trimmed entry and, if it
 * passes, moves on to the clock in or clock out step.
 */
package com.alvalix.sundry_market_clock.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.alvalix.sundry_market_clock.R

class StaffCodeDialog(context: Context, val typeName: String) : Dialog(context) {
    private lateinit var staffIdET: TextInputEditText
    private lateinit var captureBtn: MaterialButton
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_staffid)
        staffIdET = findViewById(R.id.staff_code_et)
        captureBtn = findViewById(R.id.capture_btn)
        // The views can only be found after setContentView, so the listener is set here.
        captureBtn.setOnClickListener { checkForValidStaffId() }


    }

    /**
     * The checks run in order. The first one that fails sets an error on the field and returns,
     * which leaves the dialog open.
     */
    private fun checkForValidStaffId() {
        val staffId = staffIdET.text.toString().trim()
        // The length is counted after trimming, so "  ab " counts as 2 characters and is rejected.
        if (staffId.length < 3) {
            staffIdET.error = "Staff ID too short"
            return
        }
        if (staffId.contains("@")) {
            staffIdET.error = "Invalid Staff ID"
            return
        }
        performClockInClockOut()
    }

    private fun performClockInClockOut() {
        //TODO implement logic for clock in and clock out logic

    }
}
