/*
 * Plays the shutter sound once per call with a new MediaPlayer, released on completion; if create
 * returns null, nothing plays.
 */
package com.alvalix.sundry_market_clock.utility

import android.content.Context
import android.media.MediaPlayer

import com.alvalix.sundry_market_clock.R

class MediaPlayerUtility(private val context: Context) {

    fun cameraCaptureSound() {
        val mediaPlayer: MediaPlayer? = MediaPlayer.create(context, R.raw.camera_shutter_click)
        mediaPlayer?.setOnCompletionListener { it.release() }
        mediaPlayer?.start() // no need to call prepare();
    }
}
