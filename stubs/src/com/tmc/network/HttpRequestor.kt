/*
 * Stand-in for the maker's network SDK (com.tmc.network), which no registry serves: a JSON POST
 * through OkHttp whose body holds the params and the registered app info.
 */
package com.tmc.network

import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class HttpRequestor private constructor() {
    companion object {
        private val instance = HttpRequestor()

        fun getInstance(): HttpRequestor? = instance
    }

    private val client = OkHttpClient()
    private var packageName: String? = null
    private var versionName: String? = null
    private var versionCode = 0

    fun setAppInfo(packageName: String?, versionName: String?, versionCode: Int) {
        this.packageName = packageName
        this.versionName = versionName
        this.versionCode = versionCode
    }

    fun postJSON(url: String, headers: Map<String, String>?, params: Map<String, String>?, tag: Any?, callback: Callback) {
        val json = JSONObject()
        params?.forEach { (key, value) -> json.put(key, value) }
        json.put("packageName", packageName)
        json.put("versionName", versionName)
        json.put("versionCode", versionCode)
        val request = Request.Builder().url(url).tag(tag)
            .post(json.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
        headers?.forEach { (key, value) -> request.header(key, value) }
        client.newCall(request.build()).enqueue(callback)
    }
}
