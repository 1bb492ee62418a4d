/*
 * Declares a ViewModel subclass that has no fields or methods.
 */
package com.alvalix.sundry_market_clock.ui.attendance

import androidx.lifecycle.ViewModel

class CaptureViewModel : ViewModel() {

}
