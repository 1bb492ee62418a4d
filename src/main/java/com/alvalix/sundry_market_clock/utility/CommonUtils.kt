/*
 * Declares an empty class with no members.
 */
package com.alvalix.sundry_market_clock.utility

class CommonUtils
