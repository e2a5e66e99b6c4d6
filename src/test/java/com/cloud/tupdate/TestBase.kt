package com.cloud.tupdate

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.widget.TextView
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
import java.net.InetAddress

/** Starts the SDK as an app does, on an Activity, against a local server on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
abstract class TestBase {
    lateinit var server: MockWebServer
    lateinit var activity: Activity

    @Before
    fun startSdk() {
        server = MockWebServer()
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        TUpdate.get.init(RuntimeEnvironment.getApplication(), true)
        DownloadManager.instance.deleteCurrentTaskList()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun stopServer() = server.shutdown()

    fun builder(): UpdateManager.Builder = UpdateManager.Builder(activity).updateUrl(server.url("/check").toString())

    /** A reply file with updateContent fields replaced. */
    fun reply(name: String = "update", vararg content: Pair<String, Any?>): String {
        val json = JSONObject(javaClass.getResource("/replies/$name.json")!!.readText())
        val updateContent = json.getJSONObject("data").getJSONObject("updateContent")
        content.forEach { (key, value) -> updateContent.put(key, value ?: JSONObject.NULL) }
        return json.toString()
    }

    fun enqueue(body: String) = server.enqueue(MockResponse().setBody(body))

    /** Runs the main looper until the condition holds; OkHttp answers on its own threads. */
    fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        assertTrue("timed out waiting for $what", condition())
    }

    /** Waits for the request and then for its reply to be handled on the main looper. */
    fun settle(requests: Int = 1) {
        waitUntil("$requests requests") { server.requestCount >= requests }
        Thread.sleep(150)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun shownDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    fun Dialog.text(id: Int): String? = findViewById<TextView>(id)?.takeIf { it.visibility == android.view.View.VISIBLE }?.text?.toString()

    fun Dialog.click(id: Int) {
        findViewById<android.view.View>(id)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
