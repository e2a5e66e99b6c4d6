/*
 * Stand-in for the maker's analytics events (Athena): submit() writes the event's name, tid and
 * bundle to the log under the tag "Athena".
 */
package com.transsion.athenacust

import android.os.Bundle
import android.util.Log
import com.transsion.ga.AthenaAnalytics

class AthenaCust(private val eventName: String, private val tid: Int) {
    private var bundle: Bundle? = null

    fun trackCommon(bundle: Bundle?, extra: Bundle?): AthenaCust {
        this.bundle = Bundle().apply {
            bundle?.let { putAll(it) }
            extra?.let { putAll(it) }
        }
        return this
    }

    fun submit() {
        val values = bundle?.keySet()?.sorted()?.joinToString(", ") { "$it=${bundle?.get(it)}" }
        Log.i(AthenaAnalytics.TAG, "event=$eventName tid=$tid {$values}")
    }
}
