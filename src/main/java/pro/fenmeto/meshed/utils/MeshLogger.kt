/*
 * Sends all of the library's log output through android.util.Log under one fixed tag, so its
 * messages can be filtered together. Each level method turns a null message into an empty string
 * and picks the Log overload with or without a throwable. Verbose logging takes no throwable.
 */
package pro.fenmeto.meshed.utils

import android.util.Log

/**
 * Centralized logging utility for mesh network library
 * Wraps Android Log calls for consistent logging with a common tag
 */
internal object MeshLogger {
    /**
     * Every level uses this one tag, so changing it changes the filter string for all library
     * output.
     */
    private const val TAG = "MeshNetwork"

    /**
     * Debug level logging
     */
    fun d(message: String?, throwable: Throwable? = null) {
        // A null throwable selects the two-argument overload instead of passing null through.
        if (throwable != null) {
            Log.d(TAG, message ?: "", throwable)
        } else {
            Log.d(TAG, message ?: "")
        }
    }

    /**
     * Info level logging
     */
    fun i(message: String?, throwable: Throwable? = null) {
        if (throwable != null) {
            Log.i(TAG, message ?: "", throwable)
        } else {
            Log.i(TAG, message ?: "")
        }
    }

    /**
     * Warning level logging
     */
    fun w(message: String?, throwable: Throwable? = null) {
        if (throwable != null) {
            Log.w(TAG, message ?: "", throwable)
        } else {
            Log.w(TAG, message ?: "")
        }
    }

    /**
     * Error level logging
     */
    fun e(message: String?, throwable: Throwable? = null) {
        if (throwable != null) {
            Log.e(TAG, message ?: "", throwable)
        } else {
            Log.e(TAG, message ?: "")
        }
    }

    /**
     * Verbose level logging
     */
    fun v(message: String?) {
        Log.v(TAG, message ?: "")
    }
}
