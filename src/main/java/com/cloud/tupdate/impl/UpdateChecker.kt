/*
 * Sends an update-check POST on the IO executor and brings the reply back to the main executor,
 * where it is parsed and handled. checkVersion and preCheckVersion each wrap their arguments in a
 * runnable. The runnable merges common device headers with the caller's through packageHeaders,
 * posts through HttpRequestor and reads the body in the OkHttp callback. The full check then goes
 * onCheckSuccess → processCheckResult, which parses with updateManager.parseJson and passes the
 * entity to UpdateUtils. The pre-check reports showDialog, force and updateVersion to the
 * listener, and continues to UpdateUtils only for a manual check.
 */
package com.cloud.tupdate.impl

import android.text.TextUtils
import com.cloud.tupdate.bean.UpdateEntity
import com.cloud.tupdate.interfaces.IPreCheckListener
import com.cloud.tupdate.interfaces.IUpdateChecker
import com.cloud.tupdate.interfaces.IUpdateManager
import com.cloud.tupdate.utils.AdLogUtil
import com.cloud.tupdate.utils.AthenaUtils
import com.cloud.tupdate.utils.CommonUtils
import com.cloud.tupdate.utils.ExecutorUtils
import com.cloud.tupdate.utils.UpdateUtils
import com.tmc.network.HttpRequestor
import com.tmc.utils.LogUtil
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class UpdateChecker : IUpdateChecker {

    /**
     * check update
     */
    override fun checkVersion(
        url: String,
        headers: Map<String, String>?,
        params: Map<String, String>?,
        updateManager: IUpdateManager
    ) {
        try {
            // The request is fired asynchronously, so this returns before any network work. An
            // exception from submitting the task is only logged, and the caller gets no signal.
            ExecutorUtils.io().execute(RequestRunnable(this, url, headers, params, updateManager))
        } catch (e: Exception) {
            LogUtil.e(e)
        }
    }

    override fun preCheckVersion(
        url: String,
        headers: Map<String, String>?,
        params: Map<String, String>?,
        updateManager: IUpdateManager,
        iPreCheckListener: IPreCheckListener?,
        isManualCheck: Boolean
    ) {
        try {
            // Works like checkVersion, but the runnable also carries the optional listener and the
            // isManualCheck flag. These decide whether the parsed entity goes past the listener to
            // UpdateUtils.
            ExecutorUtils.io()
                .execute(
                    PreRequestRunnable(
                        this,
                        url,
                        headers,
                        params,
                        updateManager,
                        iPreCheckListener,
                        isManualCheck
                    )
                )
        } catch (e: Exception) {
            LogUtil.e(e)
        }
    }

    /**
     * Builds the common request headers and merges in the caller's headers
     */
    private fun packageHeaders(updateManager: IUpdateManager, headers: Map<String, String>?): Map<String, String> {
        // LinkedHashMap keeps insertion order, so the common headers come first. Caller headers
        // are put last, so a caller key overrides a common one. For example, headers {"brand":"x"}
        // leave brand as "x".
        val packageHeaders: MutableMap<String, String> = LinkedHashMap()
        packageHeaders["country"] = CommonUtils.getCountry()
        packageHeaders["mcc"] = CommonUtils.getMcc()
        packageHeaders["brand"] = CommonUtils.getBrand()
        packageHeaders["osVersion"] = CommonUtils.osVersion()
        packageHeaders["whiteList"] = updateManager.getWhiteListId()
        if (!headers.isNullOrEmpty()) {
            packageHeaders.putAll(headers)
        }
        return packageHeaders;
    }

    /**
     * Request Callbacks（onCheckSuccess）
     */
    private fun onCheckSuccess(url: String, result: String, updateManager: IUpdateManager) {
        // An empty body is dropped silently: nothing is parsed and UpdateUtils is not called.
        if (!TextUtils.isEmpty(result)) {
            processCheckResult(result, updateManager)
        }
    }

    /**
     * Request Callbacks（onCheckError）
     */
    private fun onCheckError(url: String, updateManager: IUpdateManager) {

    }

    /**
     * Parses the result on the main thread and hands the entity to UpdateUtils
     */
    override fun processCheckResult(result: String, updateManager: IUpdateManager) {
        try {
            ExecutorUtils.main().execute{
                // parseJson may return null, and that null is still passed on to
                // processUpdateEntity.
                val updateEntity = updateManager.parseJson(result)
                UpdateUtils.processUpdateEntity(updateEntity, updateManager)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Called only from the pre-check path when isManualCheck is true. It forwards the
     * already-parsed entity, which may be null, and the flag to the three-argument
     * processUpdateEntity on the main executor.
     */
    private fun processManualResult(updateEntity: UpdateEntity?, updateManager: IUpdateManager, isManualCheck: Boolean) {
        try {
            ExecutorUtils.main().execute {
                UpdateUtils.processUpdateEntity(updateEntity, updateManager, isManualCheck)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    class RequestRunnable(
        val updateChecker: UpdateChecker,
        val url: String,
        private val headers: Map<String, String>?,
        private val params: Map<String, String>? = null,
        val updateManager: IUpdateManager
    ) : Runnable {

        override fun run() {
            try {
                // Headers are built on the IO thread just before posting, so CommonUtils values
                // and whiteListId are read at request time. A null params map is tracked as the
                // string "null".
                val finalHeaders = updateChecker.packageHeaders(updateManager, headers)
                AthenaUtils.trackUpdateRequest(finalHeaders.toString(), params.toString())
                AdLogUtil.Log().i("update", "update url -> $url")
                // If getInstance() returns null, the safe call skips the request entirely, and no
                // callback or tracking of a response follows.
                HttpRequestor.getInstance()
                    ?.postJSON(url, finalHeaders, params, null,
                        object : Callback {
                            override fun onFailure(call: Call, e: IOException) {
                                // A transport failure is tracked with status 0 and code "0" before
                                // the no-op error hook runs.
                                AthenaUtils.trackUpdateResponse(0, "0" , "onFailure")
                                updateChecker.onCheckError(url, updateManager)
                                LogUtil.e(e)
                            }

                            override fun onResponse(call: Call, response: Response) {
                                try {
                                    // A null body ends the callback with no tracking and no
                                    // success call. An exception while reading the body is tracked
                                    // as status 0 with an empty message.
                                    response.body?.let {
                                        val result = it.string()
                                        updateChecker.onCheckSuccess(url, result, updateManager)
                                    }
                                } catch (e: Exception) {
                                    AthenaUtils.trackUpdateResponse(0, "0" , "")
                                    LogUtil.e(e)
                                }
                            }
                        })
            } catch (e: Exception) {
                LogUtil.e(e)
            }
        }
    }

    class PreRequestRunnable(
        val updateChecker: UpdateChecker,
        val url: String,
        private val headers: Map<String, String>?,
        private val params: Map<String, String>? = null,
        val updateManager: IUpdateManager,
        val iPreCheckListener: IPreCheckListener?,
        val isManualCheck: Boolean
    ) : Runnable {

        override fun run() {
            try {
                val finalHeaders = updateChecker.packageHeaders(updateManager, headers)
                // Same request as RequestRunnable, but without request tracking, and every failure
                // is reported to the listener instead.
                HttpRequestor.getInstance()
                    ?.postJSON(url, finalHeaders, params, null,
                        object : Callback {
                            override fun onFailure(call: Call, e: IOException) {
                                iPreCheckListener?.onFailure(-1,"check fail")
                                LogUtil.e(e)
                            }

                            override fun onResponse(call: Call, response: Response) {
                                try {
                                    response.body?.let {
                                        val result = it.string()
                                        // The body is read on the callback thread, while parsing
                                        // and the listener calls run on the main executor. A blank
                                        // or missing body is reported as "parse fail".
                                        ExecutorUtils.main().execute{
                                            if (result.isNotBlank()){
                                                val updateEntity = updateManager.parseJson(result)
                                                // Missing fields fall back to defaults: a null
                                                // entity or updateContent gives onSuccess(false,
                                                // false, "").
                                                iPreCheckListener?.onSuccess(updateEntity?.updateContent?.showDialog?:false,
                                                    updateEntity?.updateContent?.force?:false, updateEntity?.updateContent?.updateVersion?:"")
                                                // Only a manual check forwards the entity to
                                                // UpdateUtils. Otherwise the pre-check just reports
                                                // to the listener.
                                                if (isManualCheck) {
                                                    updateChecker.processManualResult(updateEntity, updateManager, isManualCheck)
                                                }
                                            } else {
                                                iPreCheckListener?.onFailure(-1,"parse fail")
                                            }
                                        }
                                    } ?: iPreCheckListener?.onFailure(-1,"parse fail")
                                } catch (e: Exception) {
                                    iPreCheckListener?.onFailure(-1,"parse fail")
                                    LogUtil.e(e)
                                }
                            }
                        })
            } catch (e: Exception) {
                // Each failure is reported with code -1. Transport errors give "check fail",
                // reading the body gives "parse fail", and building headers or posting gives
                // "Exception".
                iPreCheckListener?.onFailure(-1,"Exception")
                LogUtil.e(e)
            }
        }
    }
}
