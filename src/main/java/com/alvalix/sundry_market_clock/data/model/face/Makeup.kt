/*
 * Holds two yes/no flags, one for eye makeup and one for lip makeup.
 */
package com.alvalix.sundry_market_clock.data.model.face

data class Makeup(
    val eyeMakeup: Boolean,
    val lipMakeup: Boolean
)
