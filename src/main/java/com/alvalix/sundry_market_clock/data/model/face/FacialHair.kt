/*
 * Holds three float scores, one each for moustache, beard and sideburns, compared by value.
 */
package com.alvalix.sundry_market_clock.data.model.face

data class FacialHair(
    val moustache: Float,
    val beard: Float,
    val sideburns: Float
)
