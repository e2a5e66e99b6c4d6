/*
 * Holds the SDK's process-wide singleton, the application it was started with, and the checker,
 * parser and prompter, which can be replaced. init must run before anything reads context, because
 * application is lateinit and reading it earlier throws. init stores the debug flag and then
 * starts the core utility, the download manager, analytics and logging with the same application.
 */
package com.cloud.tupdate

import android.app.Application
import android.content.Context
import com.cloud.tupdate.download.DownloadManager
import com.cloud.tupdate.impl.UpdateChecker
import com.cloud.tupdate.impl.UpdateParser
import com.cloud.tupdate.impl.UpdatePrompter
import com.cloud.tupdate.interfaces.IUpdateChecker
import com.cloud.tupdate.interfaces.IUpdateParser
import com.cloud.tupdate.interfaces.IUpdatePrompter
import com.cloud.tupdate.utils.AdLogUtil
import com.cloud.tupdate.utils.AthenaUtils
import com.transsion.core.CoreUtil

/**
 * SDK 入口：应用启动时调用一次 TUpdate.get.init(application, debugMode)
 */
class TUpdate private constructor() {
    companion object {
        /**
         * Created on first access; the synchronized lazy gives concurrent first readers one shared
         * instance.
         */
        val get: TUpdate by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { TUpdate() }

        /** The application Context kept by init. */
        val context: Context
            get() = get.application
    }

    lateinit var application: Application
    var mParams: Map<String, String>? = null
    var mUpdateChecker: IUpdateChecker = UpdateChecker()
    var mUpdateParser: IUpdateParser = UpdateParser()
    var mIUpdatePrompter: IUpdatePrompter = UpdatePrompter()

    /**
     * 初始化：保存application，设置debug模式，并启动下载、埋点与日志
     */
    fun init(application: Application, debugMode: Boolean) {
        this.application = application
        TUpdateInner.debugMode = debugMode
        CoreUtil.init(application)
        DownloadManager.instance.init(application)
        AthenaUtils.initAthena(application, debugMode)
        AdLogUtil.Log().setLogSwitch(debugMode)
    }
}
