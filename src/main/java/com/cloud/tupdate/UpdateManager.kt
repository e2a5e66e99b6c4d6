/*
 * Runs app update checks. The nested Builder collects the request URL, headers, params, listeners
 * and dialog options. Each of its three entry calls (update, preUpdate, manualCheck) first loads a
 * remote SDK config and decides from it whether to go on. If it goes on, it resolves a default URL
 * when none was given, registers app info with the shared HttpRequestor, and builds a fresh
 * UpdateManager. That manager passes the request to its IUpdateChecker along with itself, so the
 * checker can reach parseJson, the prompt methods and the settings getters. The Builder's build()
 * is private, so every manager is created only after the config step.
 */
package com.cloud.tupdate

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.cloud.tupdate.bean.DownloadEntity
import com.cloud.tupdate.bean.SdkConfigInfo
import com.cloud.tupdate.bean.UpdateEntity
import com.cloud.tupdate.config.ConfigHelper
import com.cloud.tupdate.config.ConfigResultListener
import com.cloud.tupdate.dialog.DialogPosition
import com.cloud.tupdate.impl.UpdateChecker
import com.cloud.tupdate.impl.UpdateParser
import com.cloud.tupdate.impl.UpdatePrompter
import com.cloud.tupdate.interfaces.IPreCheckListener
import com.cloud.tupdate.interfaces.IScoreListener
import com.cloud.tupdate.interfaces.IUpdateChecker
import com.cloud.tupdate.interfaces.IUpdateListener
import com.cloud.tupdate.interfaces.IUpdateManager
import com.cloud.tupdate.interfaces.IUpdateParser
import com.cloud.tupdate.interfaces.IUpdatePrompter
import com.cloud.tupdate.utils.AdLogUtil
import com.cloud.tupdate.utils.CommonUtils
import com.cloud.tupdate.utils.UpdateUtils
import com.tmc.network.HttpRequestor
import com.tmc.utils.LogUtil
import com.transsion.gslb.GslbSdk
import java.lang.ref.WeakReference

/**
 * 升级调用入口
 * 使用Builder模式生产Manager
 */
class UpdateManager private constructor() : IUpdateManager {
    /**
     * Weak reference, so the context getter returns null once the Context has been collected;
     * every reader must handle that null.
     */
    private var mContext: WeakReference<Context>? = null
    /**
     * On the Builder paths this is always non-blank by the time build() copies it, because the
     * *Next methods fill a null or blank value first.
     */
    private var mUpdateUrl: String? = null
    /**
     * Headers and params are passed to the checker unchanged and stay null when the Builder never
     * set them.
     */
    private var mHeaders: Map<String, String>? = null
    private var mParams: Map<String, String>? = null
    /**
     * The Builder always supplies UpdateChecker, UpdateParser and UpdatePrompter and has no setter
     * that replaces them, so all three are set on every built manager.
     */
    private var mIUpdateChecker: IUpdateChecker? = null
    private var mIUpdateParser: IUpdateParser? = null
    private var mIUpdatePrompter: IUpdatePrompter? = null
    /**
     * Holds the result of the latest parseJson call and is overwritten each time, including with
     * null when the parser returns null.
     */
    private var mUpdateEntity: UpdateEntity? = null

    override val context: Context?
        get() = mContext?.get()
    override val url: String? //返回所请求的地址，即mUpdateUrl
        get() = mUpdateUrl
    /**
     * Becomes true only through Builder.showCurrentVersion(); there is no way to turn it back off.
     */
    private var mShowCurrentVersion = false
    override val showCurrentVersion: Boolean
        get() = mShowCurrentVersion
    /**
     * Both listeners stay null unless set on the Builder and are returned as-is by their getters.
     */
    private var mUpdateListener: IUpdateListener? = null
    private var mScoreListener: IScoreListener? = null
    /**
     * Only this path goes through the network gate in doUpdate; preUpdate and manualCheck go
     * straight to preCheckVersion.
     */
    override fun update() {
        doUpdate()
    }
    
    /**
     * preUpdate and manualCheck share preCheckVersion and differ only in the isManualCheck flag:
     * false here, true below.
     */
    override fun preUpdate(iPreCheckListener: IPreCheckListener?) {
        preCheckVersion(iPreCheckListener, false)
    }

    override fun manualCheck(iPreCheckListener: IPreCheckListener?) {
        preCheckVersion(iPreCheckListener, true)
    }

    private fun doUpdate() {
        // When UpdateUtils.checkNetwork() returns false, the call ends quietly with no listener
        // callback from this class.
        if (UpdateUtils.checkNetwork()) checkVersion()
    }

    /**
     * 请求是否有新版本
     */
    override fun checkVersion() {
        // Throws rather than returns on a missing URL. TextUtils.isEmpty counts a string of spaces
        // as present, whereas the Builder's isNullOrBlank check replaces it.
        if (TextUtils.isEmpty(mUpdateUrl)) throw NullPointerException("[UpdateManager] : mUpdateUrl 不能为空")
        // Returns without any callback when no checker is set, which cannot happen for a manager
        // made by build().
        if (mIUpdateChecker == null) return
        // Hands this manager to the checker, which gives the checker access to parseJson, the
        // prompt methods and the settings getters defined here.
        mIUpdateChecker?.checkVersion(mUpdateUrl!!, mHeaders, mParams, this@UpdateManager)
    }

    override fun preCheckVersion(iPreCheckListener: IPreCheckListener?, isManualCheck: Boolean) {
        if (TextUtils.isEmpty(mUpdateUrl)) throw NullPointerException("[UpdateManager] : mUpdateUrl 不能为空")
        if (mIUpdateChecker == null) return
        // The pre-check listener and isManualCheck are forwarded unchanged; the listener may be
        // null.
        mIUpdateChecker?.preCheckVersion(mUpdateUrl!!, mHeaders, mParams, this@UpdateManager, iPreCheckListener, isManualCheck)
    }

    /**
     *请求新版本成功后解析json数据
     * @param json
     * @return
     */
    override fun parseJson(json: String): UpdateEntity? {
        // With no parser, returns null and leaves the last stored entity untouched.
        if (mIUpdateParser == null) return null
        mUpdateEntity = mIUpdateParser?.parseJson(json)
        return mUpdateEntity
    }

    /**
     * 提示新版本信息
     * @param updateEntity
     * @param updateManager
     */
    override fun findNewVersion(updateEntity: UpdateEntity, updateManager: IUpdateManager, isManualCheck: Boolean) {
        // Delegates to the prompter. The updateManager argument is forwarded as given and need not
        // be this instance.
        mIUpdatePrompter?.showUpdatePrompt(updateEntity, updateManager, isManualCheck)
    }

    /**
     * 提示满意度确认对话框
     * @param updateEntity
     * @param updateManager
     */
    override fun showScoreDialog(updateEntity: UpdateEntity, updateManager: IUpdateManager) {
        mIUpdatePrompter?.showScorePrompt(updateEntity, updateManager)
    }

    /**
     * 提示安装对话框
     * @param updateEntity
     * @param downloadEntity
     * @param updateManager
     */
    override fun showInstallDialog(
        updateEntity: UpdateEntity?,
        downloadEntity: DownloadEntity?,
        updateManager: IUpdateManager
    ) {
        // Both entities may be null here; the prompter receives them as they are.
        mIUpdatePrompter?.showInstallDialog(updateEntity, downloadEntity, updateManager)
    }

    /**
     * 设置对话框显示的位置
     */
    private var mDialogPosition = DialogPosition.MIDDLE
    /**
     * Margin and position are set together by Builder.setDialogPosition, and the margin defaults
     * to 0f.
     */
    private var mDialogMargin = 0f
    /**
     * Set to true only by Builder.setHideIgnoreCurrentVersion().
     */
    private var mIsHideIgnoreVersion = false
    override fun getUpdateListener(): IUpdateListener? {
        return mUpdateListener
    }

    override fun getScoreListener(): IScoreListener? {
        return mScoreListener
    }

    override fun isHideIgnoreVersion(): Boolean {
        return mIsHideIgnoreVersion
    }

    override fun getDialogPosition(): DialogPosition {
        return mDialogPosition
    }

    override fun getDialogMargin(): Float {
        return mDialogMargin
    }

    /**
     * Stays an empty string unless Builder.setAppUnitId was called.
     */
    private var mWhiteListId = ""
    override fun getWhiteListId(): String {
        return mWhiteListId
    }

    /**
     * 内部的Builder类
     */
    class Builder(private val context: Context) {
        /**
         * A null or blank value is replaced by the resolved default in the *Next methods. That
         * value is kept on this Builder, so a later entry call from the same Builder reuses it and
         * skips the lookup.
         */
        private var updateUrl: String? = null
        private var headers: Map<String, String>? = null
        private var params: Map<String, String>? = null
        /**
         * Default collaborators that build() copies into every manager.
         */
        private var updateParser: IUpdateParser = UpdateParser()
        private var updateChecker: IUpdateChecker = UpdateChecker()
        private var updatePrompter: IUpdatePrompter = UpdatePrompter()
        /**
         * Read only by the app-info condition in the *Next methods.
         */
        private var packageName: String? = null
        private var versionName: String? = null
        private var versionCode: Int = 0
        private var showCurrentVersion = false
        private var updateListener: IUpdateListener? = null
        private var scoreListener: IScoreListener? = null
        /**
         * 显示当前版本提示
         *
         * @return
         */
        fun showCurrentVersion(): Builder {
            // One-way switch copied into mShowCurrentVersion by build().
            showCurrentVersion = true
            return this
        }

        private var mDialogPosition = DialogPosition.MIDDLE
        private var mDialogMargin = 0f
        private var mIsHideIgnoreVersion = false
        private var whiteListId = ""

        /**
         * 设置白名单 ID
         */
        fun setAppUnitId(whiteListId: String): Builder {
            // Kept as given; an empty string is not rejected.
            this.whiteListId = whiteListId
            return this
        }
        /**
         * 设置对话框显示的位置
         */
        @JvmOverloads
        fun setDialogPosition(dialogPosition: DialogPosition, dialogMargin: Float = 0f): Builder {
            // JvmOverloads gives Java callers a one-argument form that uses a margin of 0f.
            mDialogPosition = dialogPosition
            mDialogMargin = dialogMargin
            return this
        }

        /**
         * 隐藏忽略此版本的按钮显示
         *
         * @return
         */
        fun setHideIgnoreCurrentVersion(): Builder {
            // One-way switch; copied into mIsHideIgnoreVersion by build().
            mIsHideIgnoreVersion = true
            return this
        }

        /**
         * 设置请求地址，优先于默认地址
         *
         * @param updateUrl 请求地址
         * @return
         */
        fun updateUrl(updateUrl: String): Builder {
            // A non-blank value is used exactly as given and skips the default endpoint and domain
            // lookup; a blank one is treated as not set.
            this.updateUrl = updateUrl
            return this
        }

        /**
         * 设置请求参数
         *
         * @param params 参数
         * @return
         */
        fun param(params: Map<String, String>): Builder {
            // The map is stored and passed along as-is, not copied here.
            this.params = params
            return this
        }

        /**
         * 设置请求头
         *
         * @param headers 请求头
         * @return
         */
        fun headers(headers: Map<String, String>): Builder {
            // The map is stored and passed along as-is, not copied here.
            this.headers = headers
            return this
        }

        /**
         * 设置Update更新回调
         *
         * @param updateListener 更新回调
         * @return
         */
        fun setUpdateListener(updateListener: IUpdateListener): Builder {
            this.updateListener = updateListener
            return this
        }

        /**
         * 设置满意度确认弹框回调
         *
         * @param scoreListener 更新回调
         * @return
         */
        fun setScoreListener(scoreListener: IScoreListener): Builder {
            this.scoreListener = scoreListener
            return this
        }

        /**
         * All in.
         * @return UpdateManager
         */
        private fun build(): UpdateManager {
            // Checks the context before anything is copied into the new manager.
            UpdateUtils.requireNonNull(context, "[UpdateManager.Builder] : context == null")
            // Each entry call builds a new manager, so parsed entities and other per-manager state
            // are not shared between calls.
            val updateManager = UpdateManager()
            // The Builder keeps its own strong reference; the manager only gets a weak one.
            updateManager.mContext = WeakReference(context)
            updateManager.mUpdateUrl = updateUrl
            updateManager.mHeaders = headers
            updateManager.mParams = params
            updateManager.mShowCurrentVersion = showCurrentVersion
            updateManager.mDialogPosition = mDialogPosition
            updateManager.mDialogMargin = mDialogMargin
            updateManager.mIsHideIgnoreVersion = mIsHideIgnoreVersion
            updateManager.mIUpdateChecker = updateChecker
            updateManager.mIUpdateParser = updateParser
            updateManager.mIUpdatePrompter = updatePrompter
            updateManager.mUpdateListener = updateListener
            updateManager.mScoreListener = scoreListener
            updateManager.mWhiteListId = whiteListId
            return updateManager
        }

        /**
         * Automatic check. Loads the SDK config, then decides whether updateNext runs. It runs on
         * load failure, on a null config, or when openSdkCache is null or true. When openSdkCache
         * is false, it runs only if closeVersions is non-empty and does not contain
         * BuildConfig.SDK_CODE.
         */
        fun update()  {
            // Used only to log how long the config load took.
            val startTime = System.currentTimeMillis()
            try {
                ConfigHelper.getConfigStoreInstance(context).loadForService(object : ConfigResultListener {
                    override fun onLoadDataSuccess(sdkConfigInfo: SdkConfigInfo?) {
                        if (sdkConfigInfo != null) {
                            AdLogUtil.Log().i("update","sdk config --> update sdkConfigInfo $sdkConfigInfo ," + "time =  ${System.currentTimeMillis() - startTime}")
                            // A nullable Boolean, so null and true are tested separately and both
                            // lead to the check.
                            val cacheOpen = sdkConfigInfo.openSdkCache
                            if (cacheOpen == null) {
                                updateNext()
                            } else if (cacheOpen) {
                                updateNext()
                            } else {
                                val closeVersion = sdkConfigInfo.closeVersions
                                AdLogUtil.Log().i("update","sdk config --> update closeVersion = $closeVersion ," + " current code = ${BuildConfig.SDK_CODE}" )
                                // With the flag false and closeVersions null or empty, neither
                                // inner branch runs and no check is made.
                                if (!TextUtils.isEmpty(closeVersion)) {
                                    // A plain containment test on the whole string, not a split
                                    // into separate entries. Example: flag false and a non-empty
                                    // closeVersions without SDK_CODE leads to updateNext.
                                    if (!closeVersion!!.contains(BuildConfig.SDK_CODE)) {
                                        updateNext()
                                    } else {
                                        //special version -> do nothing
                                    }
                                }
                            }
                        } else {
                            // A missing config is treated the same as an open flag.
                            updateNext()
                        }
                    }
                    override fun onLoadDataFailure(code: Int, message: String?) {
                        AdLogUtil.Log().e("update","sdk config --> update " + " code = " + code + "  message = " + message)
                        // A failed config load still goes on to the check, so config errors alone
                        // do not stop updates.
                        updateNext()
                    }
                })
            } catch (e: Exception) {
                // Catches exceptions thrown by the loading call itself; these are logged, and no
                // check runs.
                AdLogUtil.Log().e(Log.getStackTraceString(e))
            }
        }

        /**
         * Resolves the URL, registers app info, then builds the manager and starts the automatic
         * check. build() is called only after the URL is set, so the manager receives the resolved
         * value.
         */
        private fun updateNext() {
            // 优先使用用户传入的URL
            if (updateUrl.isNullOrBlank()){
                // TUpdateInner.debugMode chooses between the test and production endpoints.
                val realUpdateUrl = if (TUpdateInner.debugMode) {
                    "https://app-manage-api-test.updates.example/common/app-management/v1/consumer-not-login/versioncontent/query/get" // 测试环境
                } else {
                    "https://app-manage-api.updates.example/common/app-management/v1/consumer-not-login/versioncontent/query/get"//正式环境
                }
                updateUrl = try {
                    // The lookup may return a different address for the endpoint; its result is
                    // used only when non-blank.
                    val resultUrl = GslbSdk.getDomain(realUpdateUrl, true)
                    // A null or blank lookup result falls back to the fixed endpoint, so updateUrl
                    // ends non-blank.
                    if (resultUrl.isNullOrBlank()) realUpdateUrl else resultUrl
                } catch (e: Exception) {
                    // On a lookup exception the error is logged and the fixed endpoint is used.
                    LogUtil.e(e)
                    realUpdateUrl
                }
            }
           if (packageName.isNullOrBlank() || versionName.isNullOrBlank() || versionCode == 0) {
               // Registers the package name, version name and version code read from the Context;
               // if getInstance() returns null, this step is skipped.
               HttpRequestor.getInstance()?.setAppInfo(context.packageName, CommonUtils.getVersionName(context), CommonUtils.getVersionCode(context))
            }
            // Starts the automatic check through doUpdate, which first tests the network.
            build().update()
        }

        /**
         * JvmOverloads lets Java callers pass no listener; the same config rules as update decide
         * whether preUpdateNext runs.
         */
        @JvmOverloads
        fun preUpdate(iPreCheckListener: IPreCheckListener? = null) {
            val startTime = System.currentTimeMillis()
            try {
                // Same decision as in update; only the log labels and the follow-up call differ.
                ConfigHelper.getConfigStoreInstance(context).loadForService(object : ConfigResultListener {
                    override fun onLoadDataSuccess(sdkConfigInfo: SdkConfigInfo?) {
                        if (sdkConfigInfo != null) {
                            AdLogUtil.Log().i("update","sdk config --> preUpdate sdkConfigInfo $sdkConfigInfo ," + "time =  ${System.currentTimeMillis() - startTime}")
                            val cacheOpen = sdkConfigInfo.openSdkCache
                            if (cacheOpen == null) {
                                preUpdateNext(iPreCheckListener)
                            } else if (cacheOpen) {
                                preUpdateNext(iPreCheckListener)
                            } else {
                                val closeVersion = sdkConfigInfo.closeVersions
                                AdLogUtil.Log().i("update","sdk config --> preUpdate closeVersion = $closeVersion ," + " current code = ${BuildConfig.SDK_CODE}" )
                                if (!TextUtils.isEmpty(closeVersion)) {
                                    // Containment test on the whole closeVersions string; a match
                                    // stops the pre-check without notifying the listener from this
                                    // class.
                                    if (!closeVersion!!.contains(BuildConfig.SDK_CODE)) {
                                        preUpdateNext(iPreCheckListener)
                                    } else {
                                        //special version -> do nothing
                                    }
                                }
                            }
                        } else {
                            preUpdateNext(iPreCheckListener)
                        }
                    }
                    override fun onLoadDataFailure(code: Int, message: String?) {
                        AdLogUtil.Log().e("update","sdk config --> preUpdate " + " code = " + code + "  message = " + message)
                        // Config failure still proceeds to the pre-check with the same listener.
                        preUpdateNext(iPreCheckListener)
                    }
                })
            } catch (e: Exception) {
                AdLogUtil.Log().e(Log.getStackTraceString(e))
            }
        }

        /**
         * Mirrors updateNext, but ends in preUpdate with isManualCheck false.
         */
        private fun preUpdateNext(iPreCheckListener: IPreCheckListener?) {
            // 优先使用用户传入的URL
            if (updateUrl.isNullOrBlank()){
                val realUpdateUrl = if (TUpdateInner.debugMode) {
                    "https://app-manage-api-test.updates.example/common/app-management/v1/consumer-not-login/versioncontent/query/get" // 测试环境
                } else {
                    "https://app-manage-api.updates.example/common/app-management/v1/consumer-not-login/versioncontent/query/get"//正式环境
                }
                updateUrl = try {
                    val resultUrl = GslbSdk.getDomain(realUpdateUrl, true)
                    if (resultUrl.isNullOrBlank()) realUpdateUrl else resultUrl
                } catch (e: Exception) {
                    LogUtil.e(e)
                    realUpdateUrl
                }
            }
            if (packageName.isNullOrBlank() || versionName.isNullOrBlank() || versionCode == 0) {
                HttpRequestor.getInstance()?.setAppInfo(context.packageName, CommonUtils.getVersionName(context), CommonUtils.getVersionCode(context))
            }
            // A fresh manager runs preCheckVersion, with no network gate in this class.
            build().preUpdate(iPreCheckListener)
        }

        /**
         * Manual check: same config gate as update and preUpdate, ending in manualCheckNext.
         */
        @JvmOverloads
        fun manualCheck(iPreCheckListener: IPreCheckListener? = null) {
            val startTime = System.currentTimeMillis()
            try {
                ConfigHelper.getConfigStoreInstance(context).loadForService(object : ConfigResultListener {
                    override fun onLoadDataSuccess(sdkConfigInfo: SdkConfigInfo?) {
                        if (sdkConfigInfo != null) {
                            AdLogUtil.Log().i("update","sdk config --> manualCheck sdkConfigInfo $sdkConfigInfo ," + "time =  ${System.currentTimeMillis() - startTime}")
                            val cacheOpen = sdkConfigInfo.openSdkCache
                            if (cacheOpen == null) {
                                manualCheckNext(iPreCheckListener)
                            } else if (cacheOpen) {
                                manualCheckNext(iPreCheckListener)
                            } else {
                                val closeVersion = sdkConfigInfo.closeVersions
                                AdLogUtil.Log().i("update","sdk config --> manualCheck closeVersion = $closeVersion ," + " current code = ${BuildConfig.SDK_CODE}" )
                                if (!TextUtils.isEmpty(closeVersion)) {
                                    // With the flag false, this proceeds only when closeVersions
                                    // is non-empty and lacks SDK_CODE.
                                    if (!closeVersion!!.contains(BuildConfig.SDK_CODE)) {
                                        manualCheckNext(iPreCheckListener)
                                    } else {
                                        //special version -> do nothing
                                    }
                                }
                            }
                        } else {
                            manualCheckNext(iPreCheckListener)
                        }
                    }
                    override fun onLoadDataFailure(code: Int, message: String?) {
                        AdLogUtil.Log().e("update","sdk config --> manualCheck " + " code = " + code + "  message = " + message)
                        // Config failure still leads to the manual check.
                        manualCheckNext(iPreCheckListener)
                    }
                })
            } catch (e: Exception) {
                AdLogUtil.Log().e(Log.getStackTraceString(e))
            }
        }

        /**
         * Mirrors preUpdateNext but ends in manualCheck, which sets isManualCheck to true.
         */
        private fun manualCheckNext(iPreCheckListener: IPreCheckListener?){
            // 优先使用用户传入的URL
            if (updateUrl.isNullOrBlank()) {
                val realUpdateUrl = if (TUpdateInner.debugMode) {
                    "https://app-manage-api-test.updates.example/common/app-management/v1/consumer-not-login/versioncontent/query/get" // 测试环境
                } else {
                    "https://app-manage-api.updates.example/common/app-management/v1/consumer-not-login/versioncontent/query/get"//正式环境
                }
                updateUrl = try {
                    val resultUrl = GslbSdk.getDomain(realUpdateUrl, true)
                    if (resultUrl.isNullOrBlank()) realUpdateUrl else resultUrl
                } catch (e: Exception) {
                    LogUtil.e(e)
                    realUpdateUrl
                }
            }
            if (packageName.isNullOrBlank() || versionName.isNullOrBlank() || versionCode == 0) {
                HttpRequestor.getInstance()?.setAppInfo(context.packageName, CommonUtils.getVersionName(context), CommonUtils.getVersionCode(context))
            }
            // Builds with the URL resolved above and forwards the possibly null listener.
            build().manualCheck(iPreCheckListener)
        }
    }
}
