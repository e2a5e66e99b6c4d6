/*
 * Shared fixture for the SDK tests. Before each test it starts a fresh MockWebServer on a local
 * port, initializes the SDK with debug on, clears stored download tasks, starts an Activity, and
 * registers an installer for APK view intents. Helpers build check requests against that server,
 * fill JSON replies from test resources, and count analytics events in the log. They also pump the
 * main looper while OkHttp answers on its own threads. Dialog extensions read visible text and
 * click views by id.
 */
package com.cloud.tupdate

import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.widget.TextView
import androidx.core.content.FileProvider
import com.cloud.tupdate.download.DownloadManager
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.net.InetAddress
import java.security.MessageDigest

/** Starts the SDK as an app does, on an Activity, against a local server on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
abstract class TestBase {
    lateinit var server: MockWebServer
    lateinit var activity: Activity

    companion object {
        const val APK_TYPE = "application/vnd.android.package-archive"
    }

    @Before
    fun startSdk() {
        server = MockWebServer()
        // Port 0 lets the system choose a free port; server.url then includes that port.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        TUpdate.get.init(RuntimeEnvironment.getApplication(), true)
        // Drops download tasks stored by an earlier test, so each test starts with none.
        DownloadManager.instance.deleteCurrentTaskList()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // FileProvider keeps its roots in a static cache, while each test gets new folders
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        val installer = ComponentName("com.android.packageinstaller", "InstallActivity")
        shadowOf(activity.packageManager).addActivityIfNotPresent(installer)
        // Registers an installer activity so ACTION_VIEW intents with the APK type resolve in the
        // package manager.
        shadowOf(activity.packageManager).addIntentFilterForActivity(installer, IntentFilter(Intent.ACTION_VIEW, APK_TYPE))
    }

    @After
    fun stopServer() = server.shutdown()

    fun builder(): UpdateManager.Builder = UpdateManager.Builder(activity).updateUrl(server.url("/check").toString())

    /** A reply file with updateContent fields replaced. */
    fun reply(name: String = "update", vararg content: Pair<String, Any?>): String {
        // name picks /replies/<name>.json from test resources; a missing file fails at the !!.
        val json = JSONObject(javaClass.getResource("/replies/$name.json")!!.readText())
        val updateContent = json.getJSONObject("data").getJSONObject("updateContent")
        // org.json removes a key on put with null, so JSONObject.NULL keeps the key present with a
        // JSON null.
        content.forEach { (key, value) -> updateContent.put(key, value ?: JSONObject.NULL) }
        return json.toString()
    }

    fun enqueue(body: String) = server.enqueue(MockResponse().setBody(body))

    /** Analytics events that reached the stand-in's log, by name. */
    fun events(name: String): Int = ShadowLog.getLogsForTag("Athena").count { it.msg.startsWith("event=$name ") }

    /** Waits until the SDK has handled this many replies (the parser tracks each one). */
    fun settle(replies: Int = 1) = waitUntil("$replies replies") { events("update_request_result") >= replies }

    /**
     * Hex MD5 in the same form FileUtils produces, for comparing with the downloaded file or
     * sending in a reply.
     */
    fun md5(bytes: ByteArray): String = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

    /** Runs the main looper until the condition holds; OkHttp answers on its own threads. */
    fun waitUntil(what: String, condition: () -> Boolean) {
        // Polls every 10 ms for up to 5 s; the looper is idled before each check so that posted
        // callbacks have run.
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        // One last check after the deadline, so the failure message names what was awaited.
        assertTrue("timed out waiting for $what", condition())
    }

    /**
     * Only a dialog that is still showing counts, so a dismissed latest dialog reads as none.
     */
    fun shownDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /**
     * Null when the view is missing or not VISIBLE, which lets tests check hidden buttons with
     * assertNull.
     */
    fun Dialog.text(id: Int): String? = findViewById<TextView>(id)?.takeIf { it.visibility == android.view.View.VISIBLE }?.text?.toString()

    fun Dialog.click(id: Int) {
        findViewById<android.view.View>(id)!!.performClick()
        // Idling after the click runs anything the click posted to the main thread before the test
        // checks results.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
