/*
 * Reports whether the active network is connected; with no active network, the null info gives
 * false.
 */
package com.alvalix.sundry_market_clock.utility

import android.content.Context
import android.net.ConnectivityManager

class NetworkUtility {

    fun isNetworkConnected(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }
}
