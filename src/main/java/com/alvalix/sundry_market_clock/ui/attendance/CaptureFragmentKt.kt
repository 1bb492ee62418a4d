package com.alvalix.sundry_market_clock.ui.attendance

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.Camera
import android.provider.MediaStore
import androidx.activity.result.ActivityResult
import com.alvalix.sundry_market_clock.utility.MediaPlayerUtility
import java.io.File

/**
 * The camera app's image-capture request, asking for the back camera for "BackCamera" and for the
 * selfie camera otherwise.
 */
internal fun imageCaptureIntent(cameraChoice: String): Intent {
    val selfie = cameraChoice != "BackCamera"
    return Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        .putExtra("android.intent.extras.CAMERA_FACING",
            if (selfie) Camera.CameraInfo.CAMERA_FACING_FRONT else Camera.CameraInfo.CAMERA_FACING_BACK)
        .putExtra("android.intent.extra.USE_FRONT_CAMERA", selfie)
}

/**
 * Saves the photo the camera app answered with, after the shutter sound; null when none was taken.
 */
internal fun savePhoto(context: Context, result: ActivityResult): File? {
    val photo = result.data?.getParcelableExtra<Bitmap>("data")
    if (result.resultCode != Activity.RESULT_OK || photo == null) return null
    MediaPlayerUtility(context).cameraCaptureSound()
    val file = File(context.filesDir, "attendance_${System.currentTimeMillis()}.jpg")
    file.outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    return file
}
