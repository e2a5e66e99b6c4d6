/*
 * Runs the update SDK inside an Activity built by Robolectric and prints what the upgrade dialog
 * shows. ExampleActivity calls TUpdate init before it builds the UpdateManager request, so the
 * SDK's application and helpers are set up before the check starts. The test then pumps the main
 * looper until a dialog appears or five seconds pass. If a dialog appears, it prints each of the
 * dialog's text views that is visible.
 */
package com.cloud.tupdate.example

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.cloud.tupdate.R
import com.cloud.tupdate.TUpdate
import com.cloud.tupdate.UpdateManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** What an app does: start the SDK, then one automatic update check. */
class ExampleActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TUpdate.get.init(application, true)
        // The check address can be overridden with the update.url system property when the example
        // runs.
        UpdateManager.Builder(this)
            .updateUrl(System.getProperty("update.url", "http://127.0.0.1:8765/check"))
            .showCurrentVersion()
            .update()
    }
}

/** Runs the example app on Robolectric and prints what the upgrade dialog shows. */
@RunWith(RobolectricTestRunner::class)
class UpdateExample {
    @Test
    fun run() {
        Robolectric.buildActivity(ExampleActivity::class.java).setup()
        val end = System.currentTimeMillis() + 5000
        // The check answers on other threads, so each pass idles the main looper to run posted
        // callbacks. It polls every 20 ms and gives up after 5 s.
        while (ShadowDialog.getLatestDialog() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val dialog = ShadowDialog.getLatestDialog()
        if (dialog == null) {
            println("No upgrade dialog: the update server gave none or could not be reached.")
            return
        }
        println("Upgrade dialog:")
        listOf(
            "title" to R.id.updateTitleTv, "version" to R.id.updateVersionTv, "content" to R.id.updateContentTv,
            "current" to R.id.currentVersionTv, "ignore" to R.id.ignoreUpdateTips,
            "cancel" to R.id.updateNegativeBtn, "confirm" to R.id.updatePositiveBtn,
        ).forEach { (name, id) ->
            val view = dialog.findViewById<TextView>(id)
            // Views that are missing from the layout or hidden in this dialog are left out of the
            // printout.
            if (view != null && view.visibility == View.VISIBLE) println("  $name: ${view.text}")
        }
    }
}
