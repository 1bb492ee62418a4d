/*
 * Holds a rectangle as an integer top-left corner plus its width and height.
 */
package com.alvalix.sundry_market_clock.data.model.face

data class FaceRectangle(
    val top: Int,
    val left: Int,
    val width: Int,
    val height: Int
)
