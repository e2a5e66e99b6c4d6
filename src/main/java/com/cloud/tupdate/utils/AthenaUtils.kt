/*
 * Sends upgrade-dialog analytics through the AthenaAnalytics and AthenaCust trackers. initAthena
 * sets up the channel and debug flags. Each public track method then fills a Bundle and passes it
 * down one of three private paths. Clicks go through trackClick under the common click event. Page
 * exposures go through the private trackPage under the common exposure event. Every other event
 * goes through trackOtherEvent under its own name. Each path stamps terminal_type and
 * sdk_channel_id and submits at once with the same TID.
 */
package com.cloud.tupdate.utils

import android.content.Context
import android.os.Bundle

import com.cloud.tupdate.TUpdate
import com.cloud.tupdate.bean.UpdateEntity
import com.transsion.athenacust.AthenaCust
import com.transsion.ga.AthenaAnalytics

object AthenaUtils {

    /**
     * One flag drives init, setTest and setDebug together, so test and debug reporting switch on
     * and off as a pair.
     */
    fun initAthena(context: Context?, isDebugMode: Boolean) {
        AthenaAnalytics.init(context, ATHENA_CHANNEL, TID, isDebugMode, false)
        AthenaAnalytics.setTest(isDebugMode)
        AthenaAnalytics.setDebug(isDebugMode)
    }

    /**
     * Expects a bundle that the public trackPage overload has already filled with common fields,
     * so here it only adds the terminal fields.
     */
    private fun trackPage(bundle: Bundle) {
        bundle.putString("terminal_type", "sdk")
        bundle.putString("sdk_channel_id", "")
        AthenaCust(EVENT_UPGRADE_COMMON_EXPOSURE, TID)
            .trackCommon(bundle, null)
            .submit()
    }

    /**
     * getCommonBundle writes the device fields into the bundle it is given rather than into a
     * copy, so the caller's bundle is changed too.
     */
    private fun trackClick(bundle: Bundle) {
        // action、button_type、action_url
        val params = getCommonBundle(bundle)
        params.putString("terminal_type", "sdk");
        params.putString("sdk_channel_id","")
        AthenaCust(EVENT_UPGRADE_COMMON_CLICK, TID)//自定义事件名
            .trackCommon(params, null)
            .submit()
    }

    /**
     * Public path for named events; like trackClick, it adds the common fields into the extras
     * bundle the caller passed in.
     */
    fun trackOtherEvent(eventName: String, extras: Bundle){
        val bundle = getCommonBundle(extras)
        bundle.putString("terminal_type", "sdk")
        bundle.putString("sdk_channel_id", "")
        AthenaCust(eventName, TID).trackCommon(bundle,null).submit()
    }

    /**
     * A null updateUrl is stored as a null action_url field, not left out.
     */
    fun trackUpgradeClick(type: String, updateUrl: String?) {
        val bundle = Bundle()
        bundle.putString("page", "upgrade")
        bundle.putString("action", "upgrade_click")
        bundle.putString("button_type", type)
        bundle.putString("action_url", updateUrl)
        trackClick(bundle)
    }

    fun trackScoreClick(type: String, updateUrl: String?) {
        val bundle = Bundle()
        bundle.putString("page", "score")
        bundle.putString("action", "score_click")
        bundle.putString("button_type", type)
        bundle.putString("action_url", updateUrl)
        trackClick(bundle)
    }
    fun trackInstallClick(type: String){
        val bundle = Bundle()
        bundle.putString("page", "install")
        bundle.putString("action", "install_click")
        bundle.putString("button_type", type)
        trackClick(bundle)
    }

    fun trackDownloadClick(type: String){
        val bundle = Bundle()
        bundle.putString("page", "download")
        bundle.putString("action", "download_click")
        bundle.putString("button_type", type)
        trackClick(bundle)
    }

    /**
     * Unlike the other click helpers, the caller supplies page and action, and the choice is sent
     * as an integer ignore_type.
     */
    fun trackIgnoreClick(pageName:String, action:String, type: Int){
        val bundle = Bundle()
        bundle.putString("page", pageName)
        bundle.putString("action", action)
        bundle.putInt("ignore_type", type)
        trackClick(bundle)
    }

    fun trackInstallStatus(){
        val bundle = Bundle()
        bundle.putInt("install_status", 1)
        trackOtherEvent("install_status", bundle)
    }

    fun trackNeedUpdate(userVersion:String?, updateVersion:String?){
        val bundle = Bundle()
        bundle.putString("user_version", userVersion)
        bundle.putString("update_version", updateVersion)
        trackOtherEvent("need_update", bundle)
    }

    fun trackUpdateRequest(headers:String?, params:String?){
        val bundle = Bundle()
        bundle.putString("headers", headers)
        bundle.putString("params", params)
        trackOtherEvent("update_request", bundle)
    }

    fun trackNoShowDialogReason(reason: Int){
        val bundle = Bundle()
        bundle.putInt("reason_code", reason)
        trackOtherEvent("no_show_dialog_reason", bundle)
    }

    /**
     * responseMessage defaults to an empty string, but a caller can still pass null explicitly.
     */
    fun trackUpdateResponse(responseState: Int, responseCode:String?, responseMessage: String?="") {
        val bundle = Bundle()
        bundle.putInt("response_state", responseState)
        bundle.putString("response_code", responseCode)
        bundle.putString("response_message", responseMessage)
        trackOtherEvent("update_request_result", bundle)
    }

    /**
     * A null entity or content yields a null upgrade_version and "optional". For example, force
     * true gives "force", while false or null gives "optional". show_after_update is 1 only when
     * showAfterUpdate is exactly true.
     */
    fun trackPage(pageName: String, updateEntity: UpdateEntity?) {
        val bundle = getCommonBundle()
        bundle.putString("action", "exposure")
        bundle.putString("page", pageName)
        bundle.putString("upgrade_version", updateEntity?.updateContent?.updateVersion)
        if (updateEntity?.updateContent?.force == true) {
            bundle.putString("upgrade_type", "force")
        } else {
            bundle.putString("upgrade_type", "optional")
        }
        if (updateEntity?.appScoreContent?.showAfterUpdate == true) {
            bundle.putInt("show_after_update", 1)
        } else {
            bundle.putInt("show_after_update", 0)
        }
        trackPage(bundle)
    }

    //获取公共参数
    private fun getCommonBundle(extras: Bundle? = null): Bundle {
        // With no extras a new Bundle is created; otherwise the fields go into the caller's bundle
        // and that same object is returned.
        val bundle = extras ?: Bundle()
        bundle.putString("country", CommonUtils.getCountry())
        bundle.putString("language", CommonUtils.getSystemLanguage())
        bundle.putString("brand", CommonUtils.getBrand())
        bundle.putString("os_version", CommonUtils.osVersion())
        bundle.putString("app_version", CommonUtils.getVersionName(TUpdate.context))
        return bundle
    }
}
