/*
 * Pairs display text with any tag; toString yields only the text.
 */
package com.alvalix.sundry_market_clock.ui.registration

class StringWithTag(val string: String, val tag: Any) {
    override fun toString(): String {
        return string
    }
}
