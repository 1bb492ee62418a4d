/*
 * Declares an empty ViewModel for the settings screen.
 */
package com.alvalix.sundry_market_clock.ui.setting

import androidx.lifecycle.ViewModel

class SettingsViewModel : ViewModel() {
}
