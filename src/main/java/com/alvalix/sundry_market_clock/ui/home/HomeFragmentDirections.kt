/*
 * Typed navigation actions leaving the home screen, each packing its arguments into a Bundle under
 * the keys the destination reads. The private action classes are reached only through the
 * companion factories, which return plain NavDirections, and the private constructor stops the
 * outer class from being created. Arguments that are left out default to the string "0".
 */
package com.alvalix.sundry_market_clock.ui.home

import android.os.Bundle

import androidx.navigation.NavDirections

import com.alvalix.sundry_market_clock.R

class HomeFragmentDirections private constructor() {
  /**
   * For example, actionHomeFragmentToCaptureFragment("Clock-in") yields a Bundle with
   * attendanceTask "Clock-in" and employee "0".
   */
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

  private data class ActionHomeFragmentToAttendanceCaptureOfflineFragment(
    val requestType: String = "0"
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_HomeFragment_to_AttendanceCaptureOfflineFragment

    override fun getArguments(): Bundle {
      val result = Bundle()
      result.putString("requestType", this.requestType)
      return result
    }
  }

  companion object {
    fun actionHomeFragmentToCaptureFragment(attendanceTask: String, employee: String = "0"):
        NavDirections = ActionHomeFragmentToCaptureFragment(attendanceTask, employee)

    fun actionHomeFragmentToAttendanceCaptureOfflineFragment(requestType: String = "0"):
        NavDirections = ActionHomeFragmentToAttendanceCaptureOfflineFragment(requestType)
  }
}
