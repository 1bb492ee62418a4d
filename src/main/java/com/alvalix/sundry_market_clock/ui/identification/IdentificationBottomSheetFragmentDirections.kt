/*
 * Builds the navigation action from home to capture: the factory wraps the attendance task and the
 * employee string in a private NavDirections whose bundle carries both under the keys
 * "attendanceTask" and "employee".
 */
package com.alvalix.sundry_market_clock.ui.identification

import android.os.Bundle
import androidx.navigation.NavDirections
import com.alvalix.sundry_market_clock.R

class IdentificationBottomSheetFragmentDirections private constructor() {
  private data class ActionHomeFragmentToCaptureFragment(
    val attendanceTask: String,
    val employee: String = "0"
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_HomeFragment_to_CaptureFragment

    override fun getArguments(): Bundle {
      val result = Bundle()
      result.putString("attendanceTask", this.attendanceTask)
      result.putString("employee", this.employee)
      return result
    }
  }

  companion object {
    fun actionHomeFragmentToCaptureFragment(attendanceTask: String, employee: String = "0"):
        NavDirections = ActionHomeFragmentToCaptureFragment(attendanceTask, employee)
  }
}
