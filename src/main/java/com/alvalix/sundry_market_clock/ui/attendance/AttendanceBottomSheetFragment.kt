package com.alvalix.sundry_market_clock.ui.attendance

import android.Manifest

/**
 * Camera is the only permission requested by the attendance sheet.
 */
private val REQUIRED_PERMISSIONS = arrayOf(Manifest.permission.CAMERA)
private const val REQUEST_CODE_PERMISSIONS = 10
