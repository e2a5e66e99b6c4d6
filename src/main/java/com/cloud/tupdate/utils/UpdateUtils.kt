/*
 * Decides which update-related dialog to show after an update check (forced update, normal update,
 * install of an already downloaded apk, or app rating) and keeps every piece of state behind that
 * choice in SharedPreferencesHelper. Control enters at processUpdateEntity, which takes the forced
 * path or splits into a manual or an automatic branch; each branch checks first for a finished
 * download, then for a new version, and the automatic branch falls back to the rating dialog.
 * Pacing uses two kinds of records: a per-key day-of-month value, and a
 * "version#index#firstMillis" history that walks through a list of day intervals. Downloads are
 * keyed by the hash of the update URL, so the DownloadEntity must be stored through
 * updateDownLoadData and the id through saveLastUpdateTaskId before install or cleanup can find
 * the apk. The remaining helpers cover network state, cache directories, apk naming and
 * installation.
 */
package com.cloud.tupdate.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Environment
import android.text.TextUtils
import android.widget.Toast
import com.cloud.tupdate.R
import com.cloud.tupdate.TUpdate
import com.cloud.tupdate.bean.DownloadEntity
import com.cloud.tupdate.bean.UpdateContent
import com.cloud.tupdate.bean.UpdateEntity
import com.cloud.tupdate.download.DownloadManager
import com.cloud.tupdate.interfaces.IUpdateManager
import com.tmc.utils.LogUtil
import java.io.File
import java.io.IOException
import java.util.Calendar

/**
 * Holds no fields of its own, so all persistent state is in SharedPreferencesHelper.instance. Each
 * save/read pair below must use the same key string, or the read side falls back to its default.
 */
object UpdateUtils {

    /**
     * 处理升级实体类
     */
    fun processUpdateEntity(updateEntity: UpdateEntity?, updateManager: IUpdateManager, isManualCheck: Boolean = false) {
        // A null entity stops here, with no tracking, no cleanup and no dialog.
        if (updateEntity == null) {
            return
        }

        // 之前显示过弹框，现在不显示，上报安装状态
        val lastShowDialogFlag: Boolean = SharedPreferencesHelper.instance.getBoolean("show_dialog_flag", false)
        // Uses the flag written at 47 by the previous check. Install status is reported only when
        // that check had showDialog true and this one has it exactly false; a null showDialog does
        // not count as false.
        if (lastShowDialogFlag && updateEntity.updateContent?.showDialog == false) {
            AthenaUtils.trackInstallStatus()
        }

        AdLogUtil.Log().i("update", "定向条件结果 = ${updateEntity.updateContent?.criteriaResult}")
        // 上报升级埋点
        updateEntity.updateContent?.let {

            // 上报是否弹框升级以及升级的versionName
            it.showDialog?.let { showDialog ->
                if (showDialog) {
                    // Sends the running app's version name with the target updateVersion; a null
                    // context passes null as the current version.
                    AthenaUtils.trackNeedUpdate(updateManager.context?.let { context -> CommonUtils.getVersionName(context) }, it.updateVersion)
                }
                // Written only when showDialog is non-null, so a response without it leaves the
                // previous flag in place for the next check.
                SharedPreferencesHelper.instance.putBoolean("show_dialog_flag", showDialog)
            }

        }

        // 处理升级主逻辑
        if (updateEntity.updateContent?.showDialog == true && updateEntity.updateContent?.force == true) { // 强制升级
            // Forced update needs both showDialog and force to be true. It always deletes the last
            // downloaded apk and opens the update dialog, skipping ignore flags, interval and day
            // limits, any finished download, and the rating fallback.
            AdLogUtil.Log().i("update", "强制升级")
            // 清理已下载的版本
            deleteLastAppFile()
            // 弹升级框
            updateManager.findNewVersion(updateEntity, updateManager, isManualCheck)
            return
        }

        // Manual checks skip the interval and day limits and never fall back to the rating dialog.
        if (isManualCheck) {
            handleNotForceUpdateByManual(updateEntity, updateManager, isManualCheck)
        } else {
            handleNotForceUpdate(updateEntity, updateManager)
        }
    }

    /**
     * 处理普通升级和评分升级
     */
    private fun handleNotForceUpdate(updateEntity: UpdateEntity, updateManager: IUpdateManager) {
        // The task id is the decimal text of String.hashCode() of the update URL. The same URL
        // always maps to the same download record and preference key, and a changed URL gives a
        // different id.
        val currentTaskId: String = (updateEntity.updateContent?.updateUrl ?: "").hashCode().toString()
        // Branch order: a finished download goes to install handling; otherwise an offered version
        // that the user has not ignored goes to the update dialog; everything else goes to the
        // rating dialog.
        if (DownloadManager.instance.isFinishTask(currentTaskId)) { // 已经下载过任务了
            handleInstallDialog(updateEntity, updateManager, currentTaskId)
        } else if (updateEntity.updateContent?.showDialog == true && !isIgnoreUpgradeDialog(updateEntity.updateContent?.updateVersion)) {
            handleNormalUpdate(updateEntity, updateManager, currentTaskId)
        } else {
            handleScoreDialog(updateEntity, updateManager)
        }
    }

    /**
     * 手动检测升级时，不检测 update.interval
     */
    private fun handleNotForceUpdateByManual(updateEntity: UpdateEntity, updateManager: IUpdateManager, isManualCheck: Boolean) {
        val currentTaskId: String = (updateEntity.updateContent?.updateUrl ?: "").hashCode().toString()
        // Uses the same id rule as the automatic path. If nothing is downloaded and showDialog is
        // not true, this method does nothing.
        if (DownloadManager.instance.isFinishTask(currentTaskId)) { // 已经下载过任务了
            handleInstallDialogByManual(updateEntity, updateManager, currentTaskId)
        } else if (updateEntity.updateContent?.showDialog == true) { // 如果存在新版本
            // 直接弹框升级 首次进 或 上次下载版本与当前版本不一致
            AdLogUtil.Log().i("update", "手动普通升级")
            handleUpdateDialog(updateEntity, updateManager, currentTaskId, isManualCheck)
        }
    }

    private fun handleInstallDialogByManual(updateEntity: UpdateEntity, updateManager: IUpdateManager, currentTaskId: String) {
        // A finished download for an update the server no longer offers is deleted, and no dialog
        // follows.
        if (updateEntity.updateContent?.showDialog == false) {
            deleteLastAppFile()
            return
        }
        // getDownLoadData is called again at 104. Both calls read the entity stored under this
        // task id.
        val apkFile = getApkFileByDownloadEntity(getDownLoadData(currentTaskId))
        // When the file fails the check against encryptedPackage, the method ends without a dialog
        // and keeps the file.
        if (FileUtils.isFileValid(updateEntity.updateContent?.encryptedPackage, apkFile)) { // 本地apk文件校验通过
            updateManager.showInstallDialog(updateEntity, getDownLoadData(currentTaskId), updateManager)
            return
        }
    }

    /**
     * 已下载好apk，弹安装弹框or弹评分
     */
    private fun handleInstallDialog(updateEntity: UpdateEntity, updateManager: IUpdateManager, currentTaskId: String) {
        // Day of month (1–31) compared against the value stored under install_day, so the install
        // dialog is limited to once per calendar day.
        val date: Int = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        // The server has withdrawn the update, so the downloaded apk is removed and only rating is
        // considered.
        if (updateEntity.updateContent?.showDialog == false) {
            // 清理已下载的版本
            deleteLastAppFile()
            // 弹评分
            handleScoreDialog(updateEntity, updateManager)
            return
        }
        val apkFile = getApkFileByDownloadEntity(getDownLoadData(currentTaskId))
        // Either of these conditions rules out the install dialog for this check: the user ignored
        // install for this exact version, or the local apk no longer validates.
        if (isIgnoreInstallDialog(updateEntity.updateContent?.updateVersion) || !FileUtils.isFileValid(updateEntity.updateContent?.encryptedPackage, apkFile)) {
            // 忽略了安装弹框或本地apk文件损毁，弹评分
            handleScoreDialog(updateEntity, updateManager)
        } else {
            // 根据时间间隔弹安装弹框
            if (updateEntity.updateContent?.updateInterval?.isNotEmpty() == true) {
                // A non-empty updateInterval switches pacing to the install_record history (see
                // isShowUpdateDialogByTime). The return at 134 keeps the per-day check from also
                // running.
                if (isShowUpdateDialogByTime(updateEntity, "install_record")) {
                    updateManager.showInstallDialog(updateEntity, getDownLoadData(currentTaskId), updateManager)
                } else {
                    // 弹评分
                    handleScoreDialog(updateEntity, updateManager)
                }
                return
            }

            // 根据天判断，一个自然日内只弹一次
            if (isShowUpdateDialog(updateManager.context, "install_day", date)) {
                // Reached when the stored install_day differs from today. That day is stored only
                // by saveUpdateDay, which this method does not call.
                updateManager.showInstallDialog(updateEntity, getDownLoadData(currentTaskId), updateManager)
            } else {
                // 弹评分
                handleScoreDialog(updateEntity, updateManager)
            }
        }
    }

    /**
     * 普通自动升级
     */
    private fun handleNormalUpdate(updateEntity: UpdateEntity, updateManager: IUpdateManager, currentTaskId: String) {
        // 根据时间判断是否需要升级
        val date: Int = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        // Uses the upgrade_record key, separate from install_record, so the update and install
        // schedules keep their own index and start time.
        if (updateEntity.updateContent?.updateInterval?.isNotEmpty() == true) {
            if (isShowUpdateDialogByTime(updateEntity, "upgrade_record")) {
                AdLogUtil.Log().i("update", "根据时间间隔的自动普通升级")
                handleUpdateDialog(updateEntity, updateManager, currentTaskId)
            } else {
                // Reason code 2 is sent when the interval history declines; code 3 is sent at 165
                // when the per-day key declines; code 1 is sent from isIgnoreUpgradeDialog.
                AthenaUtils.trackNoShowDialogReason(2)
                handleScoreDialog(updateEntity, updateManager)
            }
        } else if (isShowUpdateDialog(updateManager.context, "tupdate_update_day", date)) { // 非时间间隔的自动普通升级
            AdLogUtil.Log().i("update", "非时间间隔的自动普通升级")
            handleUpdateDialog(updateEntity, updateManager, currentTaskId)
        } else {
            AthenaUtils.trackNoShowDialogReason(3)
            handleScoreDialog(updateEntity, updateManager)
        }
    }

    /**
     * 普通升级
     */
    private fun handleUpdateDialog(updateEntity: UpdateEntity, updateManager: IUpdateManager, currentTaskId: String, isManualCheck: Boolean = false) {
        // The previous apk is removed only when the last saved task id differs from this one; a
        // matching id keeps the stored file for reuse.
        if (getLastUpdateTaskId() != currentTaskId) {
            // 清理已下载的版本
            deleteLastAppFile()
        }
        // 弹升级框
        updateManager.findNewVersion(updateEntity, updateManager, isManualCheck)
    }

    /**
     * 处理弹评分
     */
    private fun handleScoreDialog(updateEntity: UpdateEntity, updateManager: IUpdateManager) {
        val updateVersion: String? = updateEntity.updateContent?.updateVersion
        // Rating is considered only when score content exists and showDialog is exactly false. A
        // null showDialog, or a pending update, shows nothing here.
        if (updateEntity.appScoreContent != null && updateEntity.updateContent?.showDialog == false) {
            // With showAfterUpdate on, the first call for a version shows the dialog at once;
            // later calls follow the interval schedule in isShowScoreDialogByTime.
            if (updateEntity.appScoreContent?.showAfterUpdate == true) { // 自动升级后弹评分引导开启
                AdLogUtil.Log().i("update", "升级后自动弹评分 开关 = true")
                // Reads is_show_After_Update, which saveShowScoreDialogValue sets to true for this
                // version right after this block, so the immediate show happens once per version.
                if (!isShowedScoreDialog(updateVersion)) {
                    AdLogUtil.Log().i("update", "升级后自动弹评分弹框")
                    // 升级后首次弹评分记录
                    updateManager.showScoreDialog(updateEntity, updateManager)
                    // Starts the rating history at index -1 with the current time, so the next
                    // interval is measured from this first show. TUpdate.context is used here, not
                    // updateManager.context.
                    saveScoreRecord(TUpdate.context, updateVersion, -1, System.currentTimeMillis())
                } else {
                    if (isShowScoreDialogByTime(TUpdate.context, updateEntity)) {
                        AdLogUtil.Log().i("update", "升级后根据时间间隔弹评分弹框")
                        updateManager.showScoreDialog(updateEntity, updateManager)
                    }
                }
                // 显示过弹框，本次升级不再显示弹框
                saveShowScoreDialogValue(updateVersion, true)
            } else { // 自动升级后弹评分引导关闭
                // With showAfterUpdate off there is no immediate show; only the interval schedule
                // applies.
                if (isShowScoreDialogByTime(TUpdate.context, updateEntity)) {
                    AdLogUtil.Log().i("update", "升级后弹评分引导关闭，根据时间间隔弹评分弹框")
                    updateManager.showScoreDialog(updateEntity, updateManager)
                }
            }
        }
    }

    /**
     * kv存储：升级后判断是否弹过评分弹框
     */
    private fun saveShowScoreDialogValue(version: String?, isShowScoreDialog: Boolean) {
        // A null or blank version writes nothing.
        if (version.isNullOrBlank()) return
        val isShowScoreDialogValue: String? = SharedPreferencesHelper.instance.getString("is_show_After_Update", "")
        AdLogUtil.Log().i("update", "saveShowScoreDialogValue --> isShowScoreDialogValue = ${isShowScoreDialogValue}")

        // Stored format is "version-flag". An existing value is replaced only when its version
        // differs, so the first flag saved for a version stays. Example: stored "2.0-true", call
        // with 2.0 leaves it unchanged, call with 2.1 writes "2.1-true".
        if (isShowScoreDialogValue.isNullOrBlank()) {
            SharedPreferencesHelper.instance.putString("is_show_After_Update", "$version-$isShowScoreDialog")
        } else {
            val isShowScoreList: List<String> = isShowScoreDialogValue.split("-")
            if (version != isShowScoreList[0]) {
                SharedPreferencesHelper.instance.putString("is_show_After_Update", "$version-$isShowScoreDialog")
            }
        }
    }

    /**
     * kv存储：升级后判断是否弹过评分弹框
     */
    private fun isShowedScoreDialog(version: String?): Boolean {
        AdLogUtil.Log().i("update", "version = $version")
        if (version.isNullOrBlank()) return false
        val isShowScoreDialogValue: String? = SharedPreferencesHelper.instance.getString("is_show_After_Update", "")
        AdLogUtil.Log().i("update", "isShowScoreDialogValue = ${isShowScoreDialogValue}")
        if (isShowScoreDialogValue.isNullOrBlank()) return false
        val isShowScoreList: List<String> = isShowScoreDialogValue.split("-")
        // Exactly two parts are required. A version that itself contains '-' splits into more
        // parts, so the result is false.
        return isShowScoreList.size == 2 && version == isShowScoreList[0] && isShowScoreList[1].toBoolean()
    }

    /**
     * 判断参数是否为空
     */
    fun <T> requireNonNull(nonObject: T?, message: String?): T {
        // Throws NullPointerException carrying the given message; otherwise returns the same value
        // typed as non-null.
        if (nonObject == null) {
            throw NullPointerException(message)
        }
        return nonObject
    }

    /**
     * 判断网络是否通畅
     */
    fun checkNetwork(): Boolean {
        // Reads the ConnectivityManager from TUpdate.get.application. When there is no active
        // network, info is null and the result is false.
        val connectivity = TUpdate.get.application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info: NetworkInfo? = connectivity.activeNetworkInfo
        if (info?.isConnected == true) {
            return true
        }
        return false
    }

    /**
     * 根据下载URL获取apk的名称
     */
    fun getApkNameByDownloadUrl(downloadUrl: String): String {
        // Empty URL: a name is generated from the current time, e.g. temp_<millis>.apk, so two
        // calls in different milliseconds give different names.
        if (TextUtils.isEmpty(downloadUrl)) {
            return "temp_" + System.currentTimeMillis() + ".apk"
        }
        // Takes the text after the last '/'. For "a/b/app.apk" the result is "app.apk". For
        // "a/get?id=3" the result is "get?id=3", which does not end in .apk, so it is replaced
        // with a temp name.
        var appName = downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1)
        if (!appName.endsWith(".apk")) {
            appName = "temp_" + System.currentTimeMillis() + ".apk"
        }
        return appName
    }

    /**
     * 获取磁盘缓存目录
     */
    private fun getDiskCacheDir(context: Context, uniqueName: String): String {
        // Prefers the external cache dir when isSDCardEnable is true and that dir exists;
        // otherwise uses the internal cache dir.
        var cachePath: String? = null
        val externalCacheDir = context.externalCacheDir
        if (isSDCardEnable() && externalCacheDir != null) {
            // sd卡可用
            cachePath = externalCacheDir.path
        } else {
            // sd卡不可用
            cachePath = context.cacheDir.path
        }

        val filePath = cachePath + File.separator + uniqueName
        val file = File(filePath)
        // Creates the directory if it is missing. A failed mkdirs is only left unlogged, and the
        // path is returned either way.
        if (!file.exists()) {
            val createDir = file.mkdirs()
            if (createDir) {
                LogUtil.d("create file dir success")
            }
        }
        return filePath
    }

    /**
     * 获取sdk默认的磁盘缓存目录
     *
     * @return 默认缓存目录
     */
    fun getDefaultDiskCacheDirPath(): String {
        // Resolves to a "tupdate" folder inside the chosen cache dir.
        return getDiskCacheDir(TUpdate.get.application, "tupdate")
    }

    /**
     * 判断SD卡是否可用
     */
    private fun isSDCardEnable(): Boolean {
        // True when external storage is mounted, or when it is not removable.
        return Environment.MEDIA_MOUNTED == Environment.getExternalStorageState() || !Environment.isExternalStorageRemovable()
    }

    /**
     * 保存弹框升级的日期
     */
    fun saveUpdateDay(context: Context?, judgeKey: String, date: Int) {
        // A null context skips the write; the context is otherwise unused. Stores the value that
        // isShowUpdateDialog compares against.
        if (context == null) return
        SharedPreferencesHelper.instance.putInt(judgeKey, date)
    }

    /**
     * 判断是否弹升级框
     */
    private fun isShowUpdateDialog(context: Context?, judgeKey: String, date: Int): Boolean {
        // A null context means show. The stored default 0 never equals a day of month, so the
        // first check for a key always shows.
        if (context == null) return true
        val lastDay = SharedPreferencesHelper.instance.getInt(judgeKey, 0)
        return lastDay != date
    }

    /**
     * 保存弹框时是否点击了评分按钮
     */
    fun saveScoreRecordByVersion(context: Context?, version: String?, isClickScore: Boolean) {
        if (context == null || version.isNullOrBlank()) return
        // The version string itself is the preference key. isShowScoreDialogByTime reads it at 389
        // to stop rating dialogs for that version.
        SharedPreferencesHelper.instance.putBoolean(version, isClickScore)
    }

    /**
     * 记录系统时间以及间隔天的下标
     *
     * @param context         应用程序上下文
     * @param updateVersion   升级版本号
     * @param intervalDayIndex   间隔天数集合的下标
     */
    private fun saveScoreRecord(context: Context?, updateVersion: String?, intervalDayIndex: Int, timeMillis: Long? = null) {
        // Record format is version#index#firstMillis. A null timeMillis keeps the stored first
        // time and replaces only the version and index; a non-null timeMillis restarts the record.
        if (context == null || updateVersion == null) return

        try {
            if (timeMillis == null) {
                val scoreRecordValue = SharedPreferencesHelper.instance.getString("score_record", "")

                // scoreRecordValue 数据格式，1.0.0#1#1578460599325
                if (scoreRecordValue.isNullOrBlank()) {
                    // With no stored record, the history starts at index -1 with the current time,
                    // whatever index was passed in.
                    SharedPreferencesHelper.instance.putString("score_record", updateVersion + "#-1" + "#" + System.currentTimeMillis())
                } else {
                    val resultList: List<String> = scoreRecordValue.split("#")
                    // A stored value with fewer than three parts throws here; the exception is
                    // caught and logged at 371, and nothing is written.
                    val firstTimeMillisStr = resultList[2]
                    SharedPreferencesHelper.instance.putString("score_record", updateVersion + "#" + intervalDayIndex + "#" + firstTimeMillisStr)
                }
            } else {
                SharedPreferencesHelper.instance.putString("score_record", updateVersion + "#" + intervalDayIndex + "#" + timeMillis)
            }
        } catch (e: Exception) {
            LogUtil.e(e)
        }
    }

    /**
     * 是否根据时间间隔来弹评分框
     *
     * @param context      应用程序上下文
     * @param updateEntity 升级实体类
     * @return 是否弹框
     */
    private fun isShowScoreDialogByTime(context: Context?, updateEntity: UpdateEntity): Boolean {
        // No context or no score content means no dialog.
        if (context == null || updateEntity.appScoreContent == null) {
            return false
        }

        var currentUpdateVersion = updateEntity.updateContent?.updateVersion ?: ""
        val scoreRecordValue = SharedPreferencesHelper.instance.getString("score_record", "")
        // Once rating was clicked for this version (saveScoreRecordByVersion), no further rating
        // dialogs appear for it.
        if (SharedPreferencesHelper.instance.getBoolean(currentUpdateVersion, false)) {
            // 当前APP版本已经点击过评分按钮，不再弹框
            return false
        }
        // The first call only starts the history and returns false, so the first timed rating
        // dialog needs intervalDays[0] days to pass.
        if (scoreRecordValue.isNullOrBlank()) {
            saveScoreRecord(context, currentUpdateVersion, -1)
            return false
        }

        // scoreRecordValue 数据格式，1.0.0#0#1578460599325
        val resultList: List<String> = scoreRecordValue.split("#")
        if (resultList.size == 3) {
            val version = resultList[0]
            val intervalDayIndex = resultList[1].toInt()
            val firstTimeMillis = resultList[2].toLong()
            try {
                if (version == currentUpdateVersion) {
                    // 同一版本升级，根据间隔时间来弹框
                    val intervalDays = updateEntity.appScoreContent?.intervalDays

                    if (intervalDays == null || intervalDays.isEmpty()) {
                        return false
                    }
                    // Example: intervalDays [1,3] and record "2.0#-1#T". Entry 0 gives
                    // 1×24×60×60×1000 = 86,400,000 ms; once more than that has passed since T, the
                    // record becomes "2.0#0#T" and the result is true. Entry 1 then needs 3 days
                    // from T, not from the last show. At index 1, 1 >= 2 fails, so no more dialogs
                    // appear for 2.0.
                    return if (intervalDays.size - 1 >= intervalDayIndex + 1) {
                        val nextIntervalDayTime = intervalDays[intervalDayIndex + 1].toFloat() * 24 * 60 * 60 * 1000
                        if (System.currentTimeMillis() - firstTimeMillis > nextIntervalDayTime) {
                            saveScoreRecord(context, version, intervalDayIndex + 1)
                            true
                        } else {
                            false
                        }
                    } else {
                        false
                    }
                } else {
                    // 不同版本升级，重新开始记录
                    saveScoreRecord(context, currentUpdateVersion, -1, System.currentTimeMillis())
                    return false
                }
            } catch (e: Exception) {
                LogUtil.e(e)
            }
        }
        return false
    }

    /**
     * 安装APK
     * @param context
     */
    fun onInstallApk(context: Context, updateContent: UpdateContent?, downloadEntity: DownloadEntity?) {
        // No entity means no install and no message.
        if (downloadEntity == null) {
            return
        }

        val apkFile = getApkFileByDownloadEntity(downloadEntity)
        if (FileUtils.isFileValid(updateContent?.encryptedPackage, apkFile)) { // 文件校验成功
            startInstallApk(context, apkFile)
        } else { // 文件校验失败
            // On a failed check, the apk of the last saved task id is deleted (not necessarily
            // this entity's file), then a toast is shown.
            deleteLastAppFile()
            Toast.makeText(context, R.string.text_update_md5_fail, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * 安装APK
     * @param context
     */
    private fun startInstallApk(context: Context, apkFile: File?) {
        // A null file stops before logging or installing.
        if (apkFile == null) {
            return
        }
        LogUtil.i("开始安装apk文件, 文件路径:" + apkFile.absolutePath)

        installApkFile(context, apkFile)
    }

    /**
     * Only IOException is caught and turned into false. startInstallApk ignores the returned
     * value.
     */
    private fun installApkFile(context: Context?, apkFile: File?): Boolean {
        try {
            if (context == null || apkFile == null) {
                return false
            }
        return  ApkInstallUtils.install(context, apkFile)

        } catch (e: IOException) {
            LogUtil.i("An error occurred while install apk:" + e.message)
            return false
        }

    }

    /**
     * 根据DownloadEntity获取带路径和文件名的name
     */
    private fun getApkFileByDownloadEntity(downloadEntity: DownloadEntity?): File? {
        if (downloadEntity == null) {
            return null
        }
        // Joins the stored directory and file name with the platform separator; a null filePath
        // leaves only the separator and name.
        val apkCachePath = downloadEntity.filePath ?: ""
        val appName = downloadEntity.fileName
        return File(apkCachePath + File.separator + appName)
    }

    /**
     * 保存最近一次的下载任务id
     */
    fun saveLastUpdateTaskId(taskId: String?) {
        // A null id leaves the previous value in place; deleteLastAppFile and handleUpdateDialog
        // rely on this value.
        if (taskId == null) return
        SharedPreferencesHelper.instance.putString("last_update_task_id", taskId)
    }

    /**
     * 获取最近一次的下载任务id
     */
    private fun getLastUpdateTaskId() : String {
        return SharedPreferencesHelper.instance.getString("last_update_task_id", "")
    }

    /**
     * 用户选择忽略本次安装，不再弹框，下次启动app再提示
     * 已经弹过安装弹框，升级时不再弹升级弹框
     */
    fun saveIgnoreInstallDialog(version: String?, isIgnore: Boolean = false) {
        if (version.isNullOrBlank()) return
        // Stored as "version-flag" in a single slot, so saving for one version replaces the entry
        // for another. Calling without isIgnore stores false and clears the ignore.
        SharedPreferencesHelper.instance.putString("ignore_install_dialog", "$version-$isIgnore")
    }

    /**
     * 获取用户选择本次不弹安装框的结果
     */
    private fun isIgnoreInstallDialog(version: String?) : Boolean {
        if (version.isNullOrBlank()) return false
        val ignoreInstallDialogValue: String? = SharedPreferencesHelper.instance.getString("ignore_install_dialog", "")
        if (ignoreInstallDialogValue.isNullOrBlank()) return false
        val ignoreList: List<String> = ignoreInstallDialogValue.split("-")
        // True only for a two-part value whose version matches exactly and whose flag parses as
        // true.
        return ignoreList.size == 2 && version == ignoreList[0] && ignoreList[1].toBoolean()
    }

    /**
     * 用户选择忽略本次更新，不再弹框，下次启动app再提示
     */
    fun saveIgnoreUpgradeDialog(version: String?, isIgnore: Boolean = false) {
        if (version.isNullOrBlank()) return
        SharedPreferencesHelper.instance.putString("ignore_upgrade_dialog", "$version-$isIgnore")
    }

    /**
     * 获取用户选择本次不弹升级框的结果
     */
    private fun isIgnoreUpgradeDialog(version: String?) : Boolean {
        if (version.isNullOrBlank()) return false
        val ignoreUpgradeDialogValue: String? = SharedPreferencesHelper.instance.getString("ignore_upgrade_dialog", "")
        if (ignoreUpgradeDialogValue.isNullOrBlank()) return false
        val ignoreList: List<String> = ignoreUpgradeDialogValue.split("-")
        // Each time a stored ignore is confirmed for this version, reason 1 is reported. The
        // automatic path then falls back to the rating dialog.
        if (ignoreList.size == 2 && version == ignoreList[0]) {
            val result = ignoreList[1].toBoolean()
            if (result) {
                AthenaUtils.trackNoShowDialogReason(1)
            }
            return result
        }
        return false
    }

    /**
     * 更新下载数据
     */
    fun updateDownLoadData(taskId: String?, downloadEntity: DownloadEntity?) {
        // A null entity or a blank id writes nothing.
        if (downloadEntity == null || taskId.isNullOrBlank()) {
            return
        }
        // Stored as an object under the raw task id, in the same preference namespace as every
        // other key in this object.
        SharedPreferencesHelper.instance.putObject(taskId, downloadEntity)
    }

    /**
     * 获取下载数据
     */
    fun getDownLoadData(taskId: String?): DownloadEntity? {
        if (taskId.isNullOrBlank()) {
            return null
        }
        // Checks contains first, so an id with no stored record returns null.
        val resultObject = if (SharedPreferencesHelper.instance.contains(taskId)) SharedPreferencesHelper.instance.getObject(taskId, null) else null
        return resultObject as DownloadEntity?
    }

    /**
     * 删除下载数据
     */
    fun deleteDownLoadData(taskId: String?) {
        if (taskId.isNullOrBlank()) {
            return
        }
        SharedPreferencesHelper.instance.remove(taskId)
    }

    /**
     * 删除上次拉取到的升级包
     */
    private fun deleteLastAppFile() {
        // 删除上次下载好的apk
        val lastTaskId = UpdateUtils.getLastUpdateTaskId()
        // Cleans up only the last saved task, not the current one.
        val entity: DownloadEntity? = UpdateUtils.getDownLoadData(lastTaskId)
        if (entity != null) {
            try {
                val filePath: String? = entity.filePath
                val fileName: String = entity.fileName ?: ""
                val file = File(filePath, fileName)
                // The record and the DownloadManager task list are cleared only when the file
                // exists. A missing file leaves the stored record in place.
                if (file.exists()) {
                    file.delete()
                    UpdateUtils.deleteDownLoadData(lastTaskId)
                    DownloadManager.instance.deleteCurrentTaskList()
                }
            } catch (e: Exception) {
                LogUtil.e(e)
            }
        }
    }

    /**
     * 记录系统时间以及间隔天的下标
     */
    private fun saveUpdateRecord(updateVersion: String?, intervalDayIndex: Int, judgeKey: String, timeMillis: Long? = null) {
        // Same record format and rules as saveScoreRecord, but for a caller-chosen key and without
        // a context check.
        if (updateVersion == null) return

        try {
            if (timeMillis == null) {
                val updateRecordValue = SharedPreferencesHelper.instance.getString(judgeKey, "")

                // updateRecordValue 数据格式，1.0.0#1#1578460599325
                if (updateRecordValue.isNullOrBlank()) {
                    SharedPreferencesHelper.instance.putString(judgeKey, updateVersion + "#-1" + "#" + System.currentTimeMillis())
                } else {
                    val resultList: List<String> = updateRecordValue.split("#")
                    val firstTimeMillisStr = resultList[2]
                    // Keeps the first-show time so every interval is measured from it; fewer than
                    // three stored parts throws, and the exception is logged at 629.
                    SharedPreferencesHelper.instance.putString(judgeKey, updateVersion + "#" + intervalDayIndex + "#" + firstTimeMillisStr)
                }
            } else {
                SharedPreferencesHelper.instance.putString(judgeKey, updateVersion + "#" + intervalDayIndex + "#" + timeMillis)
            }
        } catch (e: Exception) {
            LogUtil.e(e)
        }
    }

    /**
     * 是否根据时间间隔来弹安装弹框等
     *
     * @param judgeKey key
     * @param updateEntity 升级实体类
     * @return 是否弹框
     */
    private fun isShowUpdateDialogByTime(updateEntity: UpdateEntity, judgeKey: String): Boolean {
        // Missing update content never shows.
        if (updateEntity.updateContent == null) return false

        val currentUpdateVersion = updateEntity.updateContent?.updateVersion ?: ""
        val updateRecordValue = SharedPreferencesHelper.instance.getString(judgeKey, "")
        // Unlike the rating schedule, an empty record starts the history and shows at once.
        if (updateRecordValue.isNullOrBlank()) {
            saveUpdateRecord(currentUpdateVersion, -1, judgeKey)
            return true
        }

        // updateRecordValue 数据格式，1.0.0#0#1578460599325
        val resultList: List<String> = updateRecordValue.split("#")
        if (resultList.size == 3) {
            val version = resultList[0]                         // 版本号
            val intervalDayIndex = resultList[1].toInt()        // 间隔天数集合的下标
            val firstTimeMillis = resultList[2].toLong()        // 第一次弹框时间
            try {
                if (version == currentUpdateVersion) {
                    // 同一版本升级，根据间隔时间来弹框
                    val intervalDays = updateEntity.updateContent?.updateInterval

                    if (intervalDays == null || intervalDays.isEmpty()) {
                        return false
                    }
                    // Example: updateInterval [1,3] and record "2.0#-1#T". Entry 0 is 1 day, i.e.
                    // 86,400,000 ms; once more than that has passed since T, the record becomes
                    // "2.0#0#T" and the result is true. The next show needs 3 days from T. After
                    // index 1 no entry remains, so the result stays false for 2.0.
                    return if (intervalDays.size - 1 >= intervalDayIndex + 1) {           // 下次控制弹框的事件间隔是否存在
                        val nextIntervalDayTime = intervalDays[intervalDayIndex + 1].toFloat() * 24 * 60 * 60 * 1000
                        if (System.currentTimeMillis() - firstTimeMillis > nextIntervalDayTime) {           // 可以弹框
                            saveUpdateRecord(version, intervalDayIndex + 1, judgeKey)
                            true
                        } else {                                                            // 不能弹框
                            false
                        }
                    } else {                                                                  // 后台控制下发的事件间隔超限，不再弹框
                        false
                    }
                } else {
                    // 升级包下发了新的版本号，直接弹框
                    saveUpdateRecord(currentUpdateVersion, -1, judgeKey, System.currentTimeMillis())
                    return true
                }
            } catch (e: Exception) {
                LogUtil.e(e)
            }
        }
        return false
    }

}
