/*
 * End-to-end tests of the update flow on Robolectric. Each test queues JSON replies and APK bytes
 * in the order the SDK will request them, because the server answers queued responses in order. It
 * then starts an automatic, pre or manual check through the builder and waits for a dialog or
 * listener result. Finally it checks dialog texts, the requests sent, analytics counts, started
 * intents, toasts and the downloaded file.
 */
package com.cloud.tupdate

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import com.cloud.tupdate.config.ConfigHelper
import com.cloud.tupdate.interfaces.IPreCheckListener
import com.cloud.tupdate.utils.AdLogUtil
import com.cloud.tupdate.utils.UpdateUtils
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlin.random.Random

class UpdateJobsTest : TestBase() {

    /**
     * A fixed seed gives the same 40000 bytes in every run, so the expected MD5 never changes.
     */
    private val apk = Random(3).nextBytes(40_000)

    private fun preCheckListener(result: AtomicReference<String>) = object : IPreCheckListener {
        // Both outcomes become one string, for example "true false 2.0.0" for an optional update
        // or "-1 check fail" for a failure, so a single assertEquals checks every field.
        override fun onSuccess(isUpdate: Boolean, isForce: Boolean, updateVersion: String) = result.set("$isUpdate $isForce $updateVersion")
        override fun onFailure(code: Int, message: String) = result.set("$code $message")
    }

    private fun confirmUpgrade() = shownDialog()!!.click(R.id.updatePositiveBtn)

    /**
     * Points updateUrl at this server's APK path and sets encryptedPackage to the MD5 the download
     * is checked against. The default is the real digest of apk.
     */
    private fun apkReply(md5: String = md5(apk)) = reply("update", "updateUrl" to server.url("/files/app.apk").toString(), "encryptedPackage" to md5)

    private fun enqueueApk() = server.enqueue(MockResponse().setBody(Buffer().write(apk)))

    /**
     * nextStartedActivity removes the intent it returns, so each call sees the next one. Only an
     * intent with the APK type counts as the installer.
     */
    private fun startedInstaller(): Intent? = shadowOf(activity).nextStartedActivity?.takeIf { it.type == APK_TYPE }

    /**
     * The path where the APK served at /files/app.apk is expected to be saved.
     */
    private fun downloaded() = File(UpdateUtils.getDefaultDiskCacheDirPath(), "app.apk")

    @Test
    fun sdkStartKeepsApplicationAndDebugFlag() {
        TUpdate.get.init(activity.application, false)
        assertFalse(TUpdateInner.debugMode)
        assertEquals(activity.application, TUpdate.context)
        // Debug is off at this point, so this line must not be logged; the exact five-item list
        // below fails if it is.
        AdLogUtil.Log().i("update", "hidden")
        TUpdate.get.init(activity.application, true)
        assertTrue(TUpdateInner.debugMode)
        AdLogUtil.Log().apply { v("update", "v"); d("update", "d"); i("update", "i"); w("update", "w"); e("update", "e") }
        val lines = ShadowLog.getLogsForTag("UPDATE_S_update")
        assertEquals(listOf(Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR), lines.map { it.type })
        // Text up to the first "] " is dropped before comparing. The error message arrives wrapped
        // in asterisks by AdLogUtil.
        assertEquals(listOf("v", "d", "i", "w", "******e******"), lines.map { it.msg.substringAfter("] ") })
        val boom = IllegalStateException("boom")
        AdLogUtil.Log().apply { v("update", "v", boom); d("update", "d", boom); i("update", "i", boom); w("update", "w", boom); e("update", "e", boom) }
        // Each of the five overloads that take a throwable must put its class and message into the
        // logged text.
        assertEquals(5, ShadowLog.getLogsForTag("UPDATE_S_update").count { "IllegalStateException: boom" in it.msg })
        // The analytics setup run by init must log the channel, tid and debug=true values checked
        // here.
        assertTrue(ShadowLog.getLogsForTag("Athena").any { it.msg.contains("channel=upgradeSdk tid=7936 debug=true") })
    }

    @Test
    fun automaticCheckShowsUpgradeDialogAndSendsDeviceHeaders() {
        enqueue(reply())
        // The app unit id is expected in the whiteList header, the caller's header unchanged, and
        // the param map in the JSON body.
        builder().setAppUnitId("unit-7").headers(mapOf("brand" to "caller-brand")).param(mapOf("channel" to "store")).update()
        waitUntil("upgrade dialog") { shownDialog() != null }

        val dialog = shownDialog()!!
        assertEquals("Big update", dialog.text(R.id.updateTitleTv))
        assertEquals("Version: 2.0.0", dialog.text(R.id.updateVersionTv))
        assertEquals("Faster and safer", dialog.text(R.id.updateContentTv))
        assertEquals("Get it", dialog.text(R.id.updatePositiveBtn))
        assertEquals("Later", dialog.text(R.id.updateNegativeBtn))
        // This builder does not call showCurrentVersion, so the current-version line is expected
        // to be hidden.
        assertNull(dialog.text(R.id.currentVersionTv))
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.ll_ignore)!!.visibility)

        // takeRequest returns the first request the server received, which here is the single
        // check.
        val request = server.takeRequest()
        assertEquals("POST", request.method)
        assertEquals("unit-7", request.getHeader("whiteList"))
        assertEquals("caller-brand", request.getHeader("brand"))
        // Device headers are checked only for presence, since their values depend on the device
        // Robolectric simulates.
        listOf("country", "mcc", "osVersion").forEach { assertNotNull(it, request.getHeader(it)) }
        val body = JSONObject(request.body.readUtf8())
        assertEquals("store", body.getString("channel"))
        assertEquals("com.cloud.tupdate", body.getString("packageName"))
        // The body carries the host app's own package name and version as Robolectric reports
        // them.
        assertEquals("1.0.0", body.getString("versionName"))
        assertEquals(1, body.getInt("versionCode"))
        // analytics: request, response, need-update and exposure reach the stand-in
        listOf("update_request", "update_request_result", "need_update", "upgrade_common_exposure").forEach { assertEquals(it, 1, events(it)) }
        // Dismissing with the negative button must close the dialog and count exactly one click
        // event.
        dialog.click(R.id.updateNegativeBtn)
        assertFalse(dialog.isShowing)
        assertEquals(1, events("upgrade_common_click"))
    }

    @Test
    fun preCheckReportsWithoutDialogAndFailsWhenUnreachable() {
        enqueue(reply())
        val result = AtomicReference<String>()
        // preUpdate reports only through the listener and must not show a dialog.
        builder().preUpdate(preCheckListener(result))
        waitUntil("listener") { result.get() != null }
        assertEquals("true false 2.0.0", result.get())
        assertNull(shownDialog())

        // An empty body must be reported as code -1 with "parse fail".
        enqueue("")
        val blank = AtomicReference<String>()
        builder().preUpdate(preCheckListener(blank))
        waitUntil("blank body") { blank.get() != null }
        assertEquals("-1 parse fail", blank.get())

        val failure = AtomicReference<String>()
        val url = server.url("/check").toString()
        // The URL is captured before shutdown, so the next builder targets a port that no longer
        // accepts connections.
        server.shutdown()
        UpdateManager.Builder(activity).updateUrl(url).preUpdate(preCheckListener(failure))
        waitUntil("failure") { failure.get() != null }
        assertEquals("-1 check fail", failure.get())
    }

    @Test
    fun manualCheckShowsDialogEvenAfterTodaysAutomaticOne() {
        // Three replies are queued: two for the automatic checks and one for the manual check.
        repeat(3) { enqueue(reply()) }
        builder().update()
        waitUntil("automatic dialog") { shownDialog() != null }
        shownDialog()!!.click(R.id.updateNegativeBtn)
        builder().update()
        settle(2)
        // settle(2) proves the second reply was handled, so the missing dialog comes from the
        // daily limit rather than a slow reply.
        assertNull("once a day", shownDialog())

        val result = AtomicReference<String>()
        // A manual check shows the dialog despite the daily limit, and also reports the result to
        // the listener.
        builder().manualCheck(preCheckListener(result))
        waitUntil("manual dialog") { shownDialog() != null }
        assertEquals("true false 2.0.0", result.get())
        assertEquals("Big update", shownDialog()!!.text(R.id.updateTitleTv))
    }

    @Test
    fun killSwitchSendsNoRequestOnlyForThisSdkVersion() {
        val metaData = Bundle().apply {
            putBoolean(ConfigHelper.KEY_OPEN_SDK_CACHE, false)
            // Stored as an Int, the way a numeric manifest value arrives, so that ConfigHelper's
            // conversion to text is exercised.
            putInt(ConfigHelper.KEY_CLOSE_VERSIONS, 1200)
        }
        // Replaces the application meta-data that ConfigHelper reads through getApplicationInfo.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).applicationInfo!!.metaData = metaData
        enqueue(reply())
        builder().update()
        builder().preUpdate()
        // With no request there is nothing to wait for, so the test sleeps a fixed 300 ms before
        // counting.
        Thread.sleep(300)
        assertEquals(0, server.requestCount)

        // The same Bundle is changed in place, and a list that leaves out 1200 must let the check
        // through.
        metaData.putString(ConfigHelper.KEY_CLOSE_VERSIONS, "1100,1150")
        builder().update()
        waitUntil("upgrade dialog") { shownDialog() != null }
        // Exactly one request shows that the two earlier calls sent none and this call sent one.
        assertEquals(1, server.requestCount)
    }

    @Test
    fun forcedUpgradeCannotBeCancelledOrIgnored() {
        // force true must hide the negative button and the ignore row and make the dialog
        // impossible to cancel.
        enqueue(reply("update", "force" to true))
        builder().update()
        waitUntil("forced dialog") { shownDialog() != null }
        val dialog = shownDialog()!!
        assertNull(dialog.text(R.id.updateNegativeBtn))
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.ll_ignore)!!.visibility)
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.click(R.id.updatePositiveBtn)
        // Confirming a forced upgrade starts the ACTION_VIEW intent but keeps the dialog on
        // screen.
        assertTrue("a forced dialog stays", dialog.isShowing)
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)

        // force left out counts as forced, for the back key too
        enqueue(reply("update", "force" to null))
        builder().manualCheck()
        // The forced first dialog is still showing, so the wait is for a different latest dialog.
        waitUntil("second dialog") { shownDialog() != dialog }
        assertNull(shownDialog()!!.text(R.id.updateNegativeBtn))
        assertFalse(shadowOf(shownDialog()).isCancelable)
    }

    @Test
    fun confirmDownloadsCheckedApkAndStartsInstaller() {
        enqueue(apkReply())
        enqueueApk()
        builder().update()
        waitUntil("upgrade dialog") { shownDialog() != null }
        confirmUpgrade()
        val progress = shownDialog()!!
        // After confirming, the latest dialog is the progress dialog, which holds
        // dialog_progress_bar.
        assertNotNull(progress.findViewById<ProgressBar>(R.id.dialog_progress_bar))

        var installer: Intent? = null
        // startedInstaller consumes the intent, so the poll also stores it in installer for the
        // checks below.
        waitUntil("installer") { startedInstaller()?.also { installer = it } != null }
        assertEquals("content", installer!!.data!!.scheme)
        assertEquals("the installer's result comes back", 0, installer!!.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        assertEquals("com.cloud.tupdate.tupdate.fileprovider", installer!!.data!!.authority)
        // By the time the installer starts, the bar must read 100, the text "100%", and the
        // progress dialog must be dismissed.
        assertEquals(100, progress.findViewById<ProgressBar>(R.id.dialog_progress_bar)!!.progress)
        assertEquals("100%", progress.text(R.id.dialog_progress_tv))
        assertFalse(progress.isShowing)
        // Matching digests show that the whole file was written byte for byte.
        assertEquals(md5(apk), md5(downloaded().readBytes()))
    }

    @Test
    fun badChecksumGivesToastAndDeletesFile() {
        // A well-formed MD5 that does not match the served bytes must make the check after
        // download fail.
        enqueue(apkReply(md5 = "0123456789abcdef0123456789abcdef"))
        enqueueApk()
        builder().update()
        waitUntil("upgrade dialog") { shownDialog() != null }
        confirmUpgrade()
        waitUntil("md5 toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(activity.getString(R.string.text_update_md5_fail), ShadowToast.getTextOfLatestToast())
        // The mismatched file must be deleted and no installer started.
        assertFalse(downloaded().exists())
        assertNull(startedInstaller())
    }

    @Test
    fun confirmOpensBrowserOrSchemeFailsWithToast() {
        enqueue(reply())
        // The second reply uses a URL scheme that no activity handles, to exercise the failure
        // path.
        enqueue(reply("update", "updateUrl" to "nothing-handles-this://open", "updateVersion" to "2.0.1"))
        builder().update()
        waitUntil("upgrade dialog") { shownDialog() != null }
        val dialog = shownDialog()!!
        confirmUpgrade()
        // The first reply's updateUrl is a web page, so confirming must start a view intent for
        // it.
        assertEquals("https://example.org/news", shadowOf(activity).nextStartedActivity.dataString)
        assertFalse("an optional dialog is dismissed", dialog.isShowing)

        // checkActivities(true) makes Robolectric throw for an intent that nothing resolves, and
        // the SDK must turn that into the jump-fail toast.
        shadowOf(activity.application).checkActivities(true)
        builder().manualCheck()
        waitUntil("second dialog") { shownDialog() != null }
        confirmUpgrade()
        assertEquals(activity.getString(R.string.text_update_jump_fail), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun laterCheckOffersInstallOfDownloadedApk() {
        // Queue order: the first check's reply, the APK bytes, then the reply for the later check,
        // which should find the file already saved.
        enqueue(apkReply())
        enqueueApk()
        enqueue(apkReply())
        builder().update()
        waitUntil("upgrade dialog") { shownDialog() != null }
        confirmUpgrade()
        waitUntil("download") { startedInstaller() != null }

        builder().update()
        // The install dialog is told apart from the upgrade dialog by its installTitleTv view.
        waitUntil("install dialog") { shownDialog()?.findViewById<View>(R.id.installTitleTv) != null }
        val dialog = shownDialog()!!
        assertEquals("Ready to install", dialog.text(R.id.installTitleTv))
        dialog.click(R.id.btn_positive)
        assertNotNull(startedInstaller())
        // Three requests in total mean the APK was not downloaded again before the install.
        assertEquals(3, server.requestCount)
    }

    @Test
    fun ratingDialogOpensDeeplinkOnceForThatVersion() {
        // The score reply is queued once for each of the two checks.
        enqueue(reply("score"))
        enqueue(reply("score"))
        builder().update()
        waitUntil("rating dialog") { shownDialog() != null }
        val dialog = shownDialog()!!
        assertEquals("Like it?", dialog.text(R.id.tv_score_title))
        assertEquals("Rate us", dialog.text(R.id.tv_score_content))
        dialog.click(R.id.btn_positive)
        // The positive button must open the reply's deeplink and count one click event.
        assertEquals("https://example.org/rate", shadowOf(activity).nextStartedActivity.dataString)
        assertEquals(1, events("upgrade_common_click"))

        builder().update()
        // settle(2) confirms the second reply was handled, so no dialog means the rating is not
        // offered again for the same version.
        settle(2)
        assertNull(shownDialog())
    }
}
