package com.alvalix.sundry_market_clock.ui.identification

/**
 * Identifies the camera permission request in its result callback.
 */
private const val REQUEST_CODE_PERMISSIONS: Int = 10

private val REQUIRED_PERMISSIONS: Array<String> = arrayOf("android.permission.CAMERA")
