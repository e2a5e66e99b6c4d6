package com.cloud.tupdate

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class UpdateJobsTest : TestBase() {

    @Test
    fun automaticCheckShowsUpgradeDialogAndSendsDeviceHeaders() {
        enqueue(reply())
        builder().setAppUnitId("unit-7").headers(mapOf("brand" to "caller-brand")).param(mapOf("channel" to "store")).update()
        waitUntil("upgrade dialog") { shownDialog() != null }

        val dialog = shownDialog()!!
        assertEquals("Big update", dialog.text(R.id.updateTitleTv))
        assertEquals("Version: 2.0.0", dialog.text(R.id.updateVersionTv))
        assertEquals("Faster and safer", dialog.text(R.id.updateContentTv))
        assertEquals("Get it", dialog.text(R.id.updatePositiveBtn))
        assertEquals("Later", dialog.text(R.id.updateNegativeBtn))

        val request = server.takeRequest()
        assertEquals("POST", request.method)
        assertEquals("unit-7", request.getHeader("whiteList"))
        assertEquals("caller-brand", request.getHeader("brand"))
        listOf("country", "mcc", "osVersion").forEach { assert(request.getHeader(it) != null) { it } }
        val body = JSONObject(request.body.readUtf8())
        assertEquals("store", body.getString("channel"))
        assertEquals("com.cloud.tupdate", body.getString("packageName"))
        assertEquals("1.0.0", body.getString("versionName"))
        assertEquals(1, body.getInt("versionCode"))
    }
}
