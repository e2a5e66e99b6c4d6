/*
 * Routes score and upgrade links from the update dialogs, and supplies device and app facts for
 * analytics. handleScoreUrl and handleUpdateUrl sort a URL by scheme. An http or https URL opens
 * the browser, or, on the upgrade path, an .apk URL opens a download progress dialog. Any other
 * scheme is fired as an ACTION_VIEW intent. Each launch adds FLAG_ACTIVITY_NEW_TASK for
 * non-Activity contexts and catches launch errors. The getters return an empty string or -1
 * instead of throwing on most errors.
 */
package com.cloud.tupdate.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.LocaleList
import android.text.TextUtils
import android.util.Log
import android.widget.Toast

import com.cloud.tupdate.R
import com.cloud.tupdate.bean.UpdateContent
import com.cloud.tupdate.bean.UpdateEntity
import com.cloud.tupdate.interfaces.IUpdateManager
import com.tmc.utils.LogUtil
import com.transsion.core.deviceinfo.DeviceInfo

import java.util.Locale

object CommonUtils {

    /**
     * 评分链接处理
     */
    fun handleScoreUrl(context: Context, scoreUrl: String?){
        if (scoreUrl.isNullOrBlank()){
            return
        }
        // A web link skips the direct intent below and goes straight to the browser.
        if (scoreUrl.startsWith("http://") || scoreUrl.startsWith("https://")){
            openBrowser(context, scoreUrl)
            return
        }
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(scoreUrl))
            if (context !is Activity){
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            openPalmStoreHome(context, false)
        }
    }

    /**
     * 升级弹窗链接处理
     */
    fun handleUpdateUrl(updateEntity: UpdateEntity?, updateManager:IUpdateManager, dialog:Dialog?){
        val updateContent = updateEntity?.updateContent
        val updateUrl = updateContent?.updateUrl
        if (updateUrl.isNullOrBlank()){
            return
        }
        val context = updateManager.context?:return
        // For a web link, a non-force dialog is closed first. An https URL ending in ".apk" logs a
        // download exposure and opens the progress dialog, while one ending in ".html" opens the
        // browser. The check is case-sensitive and looks only at the string's end.
        if (updateUrl.startsWith("http://") || updateUrl.startsWith("https://")){
            dismissDialog(context, dialog, updateContent)
            if (updateUrl.endsWith(".apk")){
                AthenaUtils.trackPage("download", updateEntity)
                DialogHelper.createProgressDialog(context, updateContent)
            }else {
                openBrowser(context, updateUrl)
            }
        }else {
            openSchemeUrl(context, updateContent, dialog)
        }
    }

    /**
     * 打开浏览器
     */
    private fun openBrowser(context: Context?, url: String?) {
        if (context == null || url.isNullOrBlank()) {
            return
        }
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a
            // non-Activity context; the catch below only logs the error.
            if (context !is Activity){
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            LogUtil.e(e)
        }
    }

    /**
     * 打开指定应用
     */
    private fun openSchemeUrl(context: Context?, updateContent: UpdateContent?, dialog: Dialog?) {
        val url = updateContent?.updateUrl
        if (url.isNullOrBlank() || context == null) {
            return
        }
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            if (context !is Activity){
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // The dialog is closed just before launch, so if startActivity throws, a non-force
            // dialog is already gone when the toast appears.
            dismissDialog(context, dialog,updateContent)
            context.startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(context, R.string.text_update_jump_fail, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * 打开应用商店首页
     */
    private fun openPalmStoreHome(context: Context?,  isFromUpgrade: Boolean){
        val bundle = Bundle()
        bundle.putString("page", if (isFromUpgrade) "upgrade" else "score")
        bundle.putString("action", if (isFromUpgrade) "upgrade_click" else "score_click")
        bundle.putString("button_type", if (isFromUpgrade) "upgrade" else "score")
        bundle.putString("action_url", "http://www.appstore.example/")
        AthenaUtils.trackOtherEvent("open_palmstore_home", bundle)
        openBrowser(context, "http://www.appstore.example/")
    }

    /**
     * 跳转非强制更新关闭dialog
     */
    private fun dismissDialog(context: Context?, dialog: Dialog?, updateContent: UpdateContent?) {
        // Only force exactly false closes the dialog; true or null leaves it showing.
        if (updateContent == null) return
        try {
            if (updateContent.force == false && dialog != null) {
                dialog.dismiss()
            }
        } catch (e: Exception) {
            LogUtil.e(e)
        }
    }

    /**
     * 根据packageName得到对应apk versionName
     *
     * @param context     context
     * @return String apkVersionName
     */
    fun getAppVersionName(context: Context?): String {
        // A null context, a null versionName or any lookup error all give an empty string, and
        // errors are logged.
        if (context == null) return ""
        var apkVersionName = ""
        try {
            val packageManager = context.packageManager
            val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
            apkVersionName = packageInfo.versionName ?: ""
            if (apkVersionName.isEmpty()) return ""
        } catch (e: Exception) {
            AdLogUtil.Log().e(Log.getStackTraceString(e))
        }
        return apkVersionName
    }

    fun getVersionCode(context: Context): Int {
        val packageInfo = getPackageInfo(context);
        return try {
            // Yields -1 when getPackageInfo returned null.
            packageInfo?.versionCode ?: -1;
        } catch (e: Exception) {
            AdLogUtil.Log().e(Log.getStackTraceString(e))
            -1;
        }
    }

    fun getVersionName(context: Context): String {
        val packageInfo = getPackageInfo(context);
        return packageInfo?.versionName ?: "";
    }

    /**
     * Only NameNotFoundException becomes null; other exceptions reach the caller.
     */
    private fun getPackageInfo(context: Context): PackageInfo? {
        val pm = context.packageManager

        try {
            return pm.getPackageInfo(context.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * 获取系统默认语言
     */
    private fun getLocale(): Locale? {
        var systemLocale: Locale? = null
        try {
            // From API 24 the first entry of the locale list is used; older versions, and any
            // error, use Locale.getDefault().
            systemLocale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                LocaleList.getDefault()[0]
            } else {
                Locale.getDefault()
            }
        } catch (e: Exception) {
            systemLocale = Locale.getDefault()
            AdLogUtil.Log().e(Log.getStackTraceString(e))
        }
        return systemLocale
    }

    /**
     * 获取系统默认语言
     */
    fun getSystemLanguage(): String {
        var systemLanguage = ""
        val systemLocale = getLocale()
        if (systemLocale != null) {
            systemLanguage = systemLocale.language ?: ""
        }
        return systemLanguage
    }

    /**
     * 获取国家 Country
     */
    @SuppressLint("PrivateApi")
    fun getCountry(): String {
        // Stays empty if the reflective read fails, and the blank check below then applies the
        // locale fallback.
        var country = ""

        try {
            @SuppressLint("PrivateApi")
            // read the OOBE country through the hidden SystemProperties API
            val spClz = Class.forName("android.os.SystemProperties")
            val spGet = spClz.getMethod("get", String::class.java, String::class.java)
            country = spGet.invoke(spClz, "persist.sys.oobe_country", "unknown") as String
        } catch (e: Exception) {
            AdLogUtil.Log().e(Log.getStackTraceString(e))
        }
        try {
            // fall back to the locale country when the property is blank or "unknown"
            if (country.isBlank() || "unknown" == country) {
                val systemLocale = getLocale()
                // For example, an unset property reads "unknown", and with an en_US locale the
                // result is "US".
                country = systemLocale?.country.toString()
            }
        } catch (e: Exception) {
            AdLogUtil.Log().e(Log.getStackTraceString(e))
            country = ""
        }
        return country
    }

    /**
     * 获取国家 Mcc
     */
    fun getMcc(): String {
        try {
            val simOperator = DeviceInfo.getSimOperator()
            // For example, "310260" gives "310"; a shorter or empty string, or any exception,
            // gives an empty string.
            if (!TextUtils.isEmpty(simOperator) && simOperator.length >= 3) {
                return simOperator.substring(0, 3)
            }
            return ""
        } catch (e: Exception) {
            AdLogUtil.Log().e(Log.getStackTraceString(e))
            return ""
        }
    }

    fun getBrand(): String {
        val brand = Build.BRAND
        // A null or blank Build field becomes an empty string, so analytics bundles receive a
        // non-null value.
        return if (brand.isNullOrBlank()) {
            ""
        } else brand
    }

    fun osVersion(): String {
        val osVersion = Build.VERSION.RELEASE
        return if (osVersion.isNullOrBlank()) {
            ""
        } else osVersion
    }
}
