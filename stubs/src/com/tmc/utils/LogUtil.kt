/*
 * Stand-in for the maker's logging helper (com.tmc.utils.LogUtil): writes to android.util.Log.
 */
package com.tmc.utils

import android.util.Log

object LogUtil {
    private const val TAG = "LogUtil"

    fun e(e: Throwable) {
        Log.e(TAG, Log.getStackTraceString(e))
    }

    fun d(msg: String) {
        Log.d(TAG, msg)
    }

    fun i(msg: String) {
        Log.i(TAG, msg)
    }
}
