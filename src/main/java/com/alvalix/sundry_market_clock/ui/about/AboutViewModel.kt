/*
 * Holds no state or methods; AboutFragment obtains it through ViewModelProviders.
 */
package com.alvalix.sundry_market_clock.ui.about

import androidx.lifecycle.ViewModel

class AboutViewModel : ViewModel()
