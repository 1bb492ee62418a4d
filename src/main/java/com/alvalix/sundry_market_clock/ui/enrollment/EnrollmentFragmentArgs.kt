/*
 * Holds two required string navigation arguments and converts them to and from a Bundle under the
 * keys "staffCode" and "employee". toBundle writes both values. fromBundle reads them back and
 * throws IllegalArgumentException when a key is absent or holds null, so a bundle produced by
 * toBundle always round-trips.
 */
package com.alvalix.sundry_market_clock.ui.enrollment

import android.os.Bundle
import androidx.navigation.NavArgs

data class EnrollmentFragmentArgs(
    val staffCode: String,
    val employee: String
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("staffCode", this.staffCode)
        result.putString("employee", this.employee)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): EnrollmentFragmentArgs {
            // The class loader is set on the bundle before any of its values are read.
            bundle.classLoader = EnrollmentFragmentArgs::class.java.classLoader
            // Declared nullable because getString returns String?; after the null check it is
            // smart-cast to String for the constructor.
            val __staffCode : String?
            if (bundle.containsKey("staffCode")) {
                __staffCode = bundle.getString("staffCode")
                if (__staffCode == null) {
                    throw IllegalArgumentException("Argument \"staffCode\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"staffCode\" is missing and does not have an android:defaultValue")
            }
            val __employee : String?
            if (bundle.containsKey("employee")) {
                __employee = bundle.getString("employee")
                if (__employee == null) {
                    throw IllegalArgumentException("Argument \"employee\" is marked as non-null but was passed a null value.")
                }
            } else {
                // For example, a bundle holding only "staffCode" passes the first check and then
                // fails here.
                throw IllegalArgumentException("Required argument \"employee\" is missing and does not have an android:defaultValue")
            }
            return EnrollmentFragmentArgs(__staffCode, __employee)
        }
    }
}
