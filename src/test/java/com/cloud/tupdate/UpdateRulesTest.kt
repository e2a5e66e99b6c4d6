/*
 * Drives the update flow against a mock web server: most tests queue JSON replies, start a check
 * through builder(), wait for the dialog and click its buttons, then assert on what showed and
 * which events were counted. Tests of the stored rules rewrite the shared preferences between
 * checks to fake days passing. The download test swaps in a dispatcher that serves the apk in
 * throttled chunks and answers Range requests. The parser and dialog-option tests check inputs and
 * layout directly.
 */
package com.cloud.tupdate

import android.app.Dialog
import android.view.Gravity
import android.view.View
import android.widget.ProgressBar
import com.cloud.tupdate.dialog.DialogPosition
import com.cloud.tupdate.download.DownloadManager
import com.cloud.tupdate.impl.UpdateParser
import com.cloud.tupdate.interfaces.IUpdateListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.random.Random

class UpdateRulesTest : TestBase() {

    /**
     * A getter, so each use reads the preferences anew; the tests write UPDATE_DAY and
     * KEY_UPGRADE_RECORD through it to fake elapsed time.
     */
    private val prefs get() = activity.getSharedPreferences(UpdateConstants.KEY_TUPDATE, 0)

    /** One automatic check; the dialog it showed, if any, is cancelled. */
    private fun check(replies: Int): Dialog? {
        builder().update()
        // Callers pass the running total of replies used so far, not a count for this call: the
        // first test's third check passes 3.
        settle(replies)
        // Dismissing leaves no dialog open for the next check, so a null result means that check
        // chose not to show.
        return shownDialog()?.also { it.click(R.id.updateNegativeBtn) }
    }

    @Test
    fun automaticCheckKeepsOncePerDayAndIgnoredVersion() {
        // Two 2.0.0 replies serve the first showing and the ignored re-check; two 2.0.1 replies
        // serve one showing and one blocked by the once-a-day rule.
        listOf("2.0.0", "2.0.0", "2.0.1", "2.0.1").forEach { enqueue(reply("update", "updateVersion" to it)) }
        builder().update()
        waitUntil("first dialog") { shownDialog() != null }
        // Ticking the ignore box before dismissing is what stores 2.0.0 as ignored.
        shownDialog()!!.click(R.id.updateIgnoreCb)
        shownDialog()!!.click(R.id.updateNegativeBtn)
        assertEquals(2, events("upgrade_common_click"))

        // Without this reset the once-a-day rule alone would hide the next check, and the ignore
        // rule would go untested.
        prefs.edit().putInt(UpdateConstants.UPDATE_DAY, 0).commit() // as if shown on another day
        assertNull("2.0.0 was ignored", check(2))
        assertNotNull("a new version shows", check(3))
        assertNull("once a day", check(4))
        // One reason event each for the ignored version and the once-a-day block.
        assertEquals(2, events("no_show_dialog_reason"))
    }

    @Test
    fun updateIntervalCountsFromFirstShowingAndRestartsForNewVersion() {
        val interval = "updateInterval" to JSONArray(listOf(1, 3))
        repeat(4) { enqueue(reply("update", interval)) }
        enqueue(reply("update", interval, "updateVersion" to "2.0.1"))
        assertNotNull("first showing", check(1))
        assertNull("a day has not passed", check(2))
        // Two days back: past the first interval of 1 day, short of the second of 3.
        val firstShown = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2)
        prefs.edit().putString(UpdateConstants.KEY_UPGRADE_RECORD, "2.0.0#-1#$firstShown").commit()
        assertNotNull("one day after the first", check(3))
        assertNull("three days not yet passed since the first", check(4))
        // The fifth reply's 2.0.1 differs from the recorded 2.0.0, so the interval count starts
        // over.
        assertNotNull("a new version starts again", check(5))
    }

    @Test
    fun cancelledDownloadResumesWithRange() {
        // A fixed seed gives the same 48,000 bytes on every run.
        val apk = Random(5).nextBytes(48_000)
        val apkUrl = server.url("/files/app.apk").toString()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The POST is the update check; encryptedPackage carries the md5 that the last
                // assertion compares against.
                if (request.method == "POST") return MockResponse().setBody(reply("update", "updateUrl" to apkUrl, "encryptedPackage" to md5(apk)))
                // "bytes=12288-" gives 12288. With no Range, the whole body goes out 4096 bytes
                // per 100 ms, about 1.2 s in all, leaving time to cancel midway.
                val from = request.getHeader("Range")?.removePrefix("bytes=")?.removeSuffix("-")?.toInt()
                    ?: return MockResponse().setBody(Buffer().write(apk)).throttleBody(4096, 100, TimeUnit.MILLISECONDS)
                return MockResponse().setResponseCode(206).setBody(Buffer().write(apk.copyOfRange(from, apk.size)))
            }
        }
        builder().update()
        waitUntil("upgrade dialog") { shownDialog() != null }
        shownDialog()!!.click(R.id.updatePositiveBtn)
        val progress = shownDialog()!!
        // Waiting for progress above zero ensures some bytes are saved before the cancel.
        waitUntil("some progress") { progress.findViewById<ProgressBar>(R.id.dialog_progress_bar)!!.progress > 0 }
        progress.click(R.id.btn_negative)
        val task = DownloadManager.instance.getTask(apkUrl.hashCode().toString())!!
        waitUntil("paused") { task.downloadEntity!!.taskStatus == 2 }

        builder().manualCheck()
        // Waiting for the positive button means a dialog without it cannot satisfy the wait.
        waitUntil("second upgrade dialog") { shownDialog()?.findViewById<View>(R.id.updatePositiveBtn) != null }
        shownDialog()!!.click(R.id.updatePositiveBtn)
        waitUntil("installer") { shadowOf(activity).nextStartedActivity?.type == APK_TYPE }
        // Drains every recorded request; single() fails unless exactly one carried a Range header.
        val range = (1..server.requestCount).mapNotNull { server.takeRequest().getHeader("Range") }.single()
        // The offset must keep something and leave something: 12288 passes, 0 or 48000 fail.
        assertTrue(range, range.removePrefix("bytes=").removeSuffix("-").toInt() in 1 until apk.size)
        val file = File(task.downloadEntity!!.filePath, task.downloadEntity!!.fileName!!)
        // A full md5 match shows the resumed bytes were appended at the right offset.
        assertEquals(md5(apk), md5(file.readBytes()))
    }

    @Test
    fun parserRejectsErrorsMissingFieldsAndMalformedJson() {
        val parser = UpdateParser()
        assertNull(parser.parseJson("""{"error_code":500,"code":0,"data":{}}"""))
        assertNull(parser.parseJson("""{"message":"no fields"}"""))
        // Truncated JSON must give null rather than throw.
        assertNull(parser.parseJson("""{"code":0,"data":{"updateContent":"""))
        assertEquals("2.0.0", parser.parseJson(reply())!!.updateContent!!.updateVersion)
    }

    @Test
    fun dialogOptionsReachTheDialog() {
        enqueue(reply())
        builder().setHideIgnoreCurrentVersion().showCurrentVersion().setDialogPosition(DialogPosition.TOP, 12f).update()
        waitUntil("upgrade dialog") { shownDialog() != null }
        val dialog = shownDialog()!!
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.ll_ignore)!!.visibility)
        assertEquals("Current version: 1.0.0", dialog.text(R.id.currentVersionTv))
        val attributes = dialog.window!!.attributes
        assertEquals(Gravity.TOP, attributes.gravity)
        // 12 dp to px with half-up rounding: density 1.5 gives 18.5, truncated to 18.
        assertEquals((12 * activity.resources.displayMetrics.density + 0.5f).toInt(), attributes.y)
    }

    @Test
    fun updateListenerCanKeepDialogFromShowing() {
        val shows = mutableListOf<Boolean>()
        fun listener(allow: Boolean) = object : IUpdateListener {
            override fun shouldShow() = allow
            // Records the allow flag, so a call on the refusing listener would leave a false in
            // the list.
            override fun onShow() { shows += allow }
            override fun onDismiss() {}
        }
        repeat(2) { enqueue(reply()) }
        builder().setUpdateListener(listener(false)).update()
        settle(1)
        assertNull(shownDialog())
        builder().setUpdateListener(listener(true)).update()
        // Expects the refused check not to count against the once-a-day rule.
        waitUntil("dialog the same day") { shownDialog() != null }
        // A lone true proves onShow never ran for the refusing listener.
        assertEquals(listOf(true), shows)
    }
}
