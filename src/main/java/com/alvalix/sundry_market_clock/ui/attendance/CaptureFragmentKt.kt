package com.alvalix.sundry_market_clock.ui.attendance
