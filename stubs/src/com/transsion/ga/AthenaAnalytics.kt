/*
 * Stand-in for the maker's analytics service (Athena), which can't be had here: it only writes
 * its settings to the log.
 */
package com.transsion.ga

import android.content.Context
import android.util.Log

object AthenaAnalytics {
    const val TAG = "Athena"

    fun init(context: Context?, channel: String, tid: Int, isDebug: Boolean, isAutoTrack: Boolean) {
        Log.i(TAG, "init package=${context?.packageName} channel=$channel tid=$tid debug=$isDebug autoTrack=$isAutoTrack")
    }

    fun setTest(isTest: Boolean) {
        Log.i(TAG, "test=$isTest")
    }

    fun setDebug(isDebug: Boolean) {
        Log.i(TAG, "debug=$isDebug")
    }
}
