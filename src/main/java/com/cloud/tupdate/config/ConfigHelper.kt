package com.cloud.tupdate.config

import android.content.Context
import android.content.pm.PackageManager
import com.cloud.tupdate.bean.SdkConfigInfo

/**
 * SDK 配置：来自宿主应用 manifest 中 <application> 的 meta-data
 * com.cloud.tupdate.openSdkCache (boolean) 与 com.cloud.tupdate.closeVersions (text)
 */
class ConfigHelper private constructor(private val context: Context) {
    companion object {
        const val KEY_OPEN_SDK_CACHE = "com.cloud.tupdate.openSdkCache"
        const val KEY_CLOSE_VERSIONS = "com.cloud.tupdate.closeVersions"

        fun getConfigStoreInstance(context: Context): ConfigHelper = ConfigHelper(context.applicationContext ?: context)
    }

    fun loadForService(listener: ConfigResultListener) {
        val metaData = try {
            context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
        } catch (e: Exception) {
            listener.onLoadDataFailure(-1, e.message)
            return
        }
        // aapt stores a value such as 1200 as a number, so closeVersions is read as text
        val openSdkCache = if (metaData?.containsKey(KEY_OPEN_SDK_CACHE) == true) metaData.getBoolean(KEY_OPEN_SDK_CACHE) else null
        listener.onLoadDataSuccess(SdkConfigInfo(openSdkCache, metaData?.get(KEY_CLOSE_VERSIONS)?.toString()))
    }
}
