/*
 * Routes log calls to Timber at debug, error, info and warn levels, each with or without a
 * Throwable. Timber hands every call to the trees that are planted, so with none planted nothing
 * is written.
 */
package com.alvalix.sundry_market_clock.utility

import timber.log.Timber

object AppLogger {

    fun init() {
    }

    /**
     * The objects are spread back into varargs so Timber formats them into the message as separate
     * arguments rather than as one array.
     */
    fun d(message: String?, vararg objects: Any?) {
        Timber.d(message, *objects)
    }

    fun d(t: Throwable?, message: String?, vararg objects: Any?) {
        Timber.d(t, message, *objects)
    }

    fun e(message: String?, vararg objects: Any?) {
        Timber.e(message, *objects)
    }

    fun e(t: Throwable?, message: String?, vararg objects: Any?) {
        Timber.e(t, message, *objects)
    }

    fun i(message: String?, vararg objects: Any?) {
        Timber.i(message, *objects)
    }

    fun i(t: Throwable?, message: String?, vararg objects: Any?) {
        Timber.i(t, message, *objects)
    }

    fun w(message: String?, vararg objects: Any?) {
        Timber.w(message, *objects)
    }

    fun w(t: Throwable?, message: String?, vararg objects: Any?) {
        Timber.w(t, message, *objects)
    }
}
