/*
 * Provides the navigation routes out of the attendance capture screen. The companion's factory
 * methods return NavDirections, each pairing an action id with an argument Bundle. The offline
 * route carries a requestType string that defaults to "0", and the home route carries no
 * arguments.
 */
package com.alvalix.sundry_market_clock.ui.attendance

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.alvalix.sundry_market_clock.R

class CaptureFragmentDirections private constructor() {
  private data class ActionAttendanceCaptureFragmentToAttendanceCaptureOfflineFragment(
    val requestType: String = "0"
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_AttendanceCaptureFragment_to_AttendanceCaptureOfflineFragment

    /**
     * A fresh Bundle is built on each call, so the default "0" is still sent when the caller
     * passes no requestType.
     */
    override fun getArguments(): Bundle {
      val result = Bundle()
      result.putString("requestType", this.requestType)
      return result
    }
  }

  companion object {
    public fun actionAttendanceCaptureFragmentToHomeFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_AttendanceCaptureFragment_to_HomeFragment)

    public fun actionAttendanceCaptureFragmentToAttendanceCaptureOfflineFragment(requestType: String =
        "0"): NavDirections =
        ActionAttendanceCaptureFragmentToAttendanceCaptureOfflineFragment(requestType)
  }
}
