/*
 * Contract shared by the update flow. The public entry points start a direct check, a pre-check
 * that reports through IPreCheckListener, or a manual check. The internal steps fetch, parse and
 * act on version data and open the score and install dialogs. Read-only accessors expose the
 * Context, URL, listeners and dialog layout settings. The same manager is passed into
 * findNewVersion and the dialog methods, so a prompter reads its Context and listeners from it.
 */
package com.cloud.tupdate.interfaces

import android.content.Context
import com.cloud.tupdate.bean.DownloadEntity
import com.cloud.tupdate.bean.UpdateEntity
import com.cloud.tupdate.dialog.DialogPosition

/**
 * 更新管理器核心接口
 *
 * 包含用户可能会调用的公开 API 以及内部流程所需的能力。
 */
interface IUpdateManager {
    // =======================
    // 公开给用户调用的 API
    // =======================

    /**
     * 直接执行版本检查
     * 不带预处理回调，直接进入更新流程
     */
    fun update()

    /**
     * 预更新检查
     * 通过回调告知是否有新版本
     */
    fun preUpdate(iPreCheckListener: IPreCheckListener?)

    /**
     * 手动版本检查
     */
    fun manualCheck(iPreCheckListener: IPreCheckListener?)

    // =======================
    // 内部流程使用的方法
    // =======================

    /**
     * 执行版本检查（内部使用）
     */
    fun checkVersion()

    /**
     * 执行版本预检查（内部使用）
     */
    fun preCheckVersion(iPreCheckListener: IPreCheckListener?, isManualCheck: Boolean = false)

    /**
     * 解析版本信息JSON（内部使用）
     */
    fun parseJson(json: String): UpdateEntity?

    /**
     * 查找并处理新版本（内部使用）
     */
    fun findNewVersion(updateEntity: UpdateEntity, updateManager: IUpdateManager, isManualCheck: Boolean = false)

    /**
     * 显示应用内评分弹窗
     */
    fun showScoreDialog(updateEntity: UpdateEntity, updateManager: IUpdateManager)

    /**
     * 显示安装提示弹窗
     */
    fun showInstallDialog(
        updateEntity: UpdateEntity?,
        downloadEntity: DownloadEntity?,
        updateManager: IUpdateManager,
    )

    // =======================
    // 状态与配置访问
    // =======================

    val context: Context?

    val url: String?

    val showCurrentVersion: Boolean

    /**
     * A null listener makes UpdatePrompter record the prompt day on every non-forced automatic
     * check.
     */
    fun getUpdateListener(): IUpdateListener?

    fun getScoreListener(): IScoreListener?

    fun getDialogPosition(): DialogPosition

    fun getDialogMargin(): Float

    fun isHideIgnoreVersion(): Boolean

    fun getWhiteListId(): String
}
