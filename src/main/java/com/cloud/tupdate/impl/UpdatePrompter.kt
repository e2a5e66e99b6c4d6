/*
 * Default prompter that turns an update check's result into one of three dialogs (upgrade, score
 * or install), each built by DialogHelper with a click listener. Each method first takes the
 * Context from the IUpdateManager. It then logs a page view through AthenaUtils before building
 * the dialog. The listeners send each button or checkbox action to AthenaUtils and save the user's
 * choices through UpdateUtils: the day a prompt was shown, the per-version ignore flags and
 * whether the user went to score.
 */
package com.cloud.tupdate.impl

import android.content.Context
import com.cloud.tupdate.bean.DownloadEntity
import com.cloud.tupdate.bean.UpdateEntity
import com.cloud.tupdate.interfaces.IUpdateManager
import com.cloud.tupdate.interfaces.IUpdatePrompter
import com.cloud.tupdate.utils.AthenaUtils
import com.cloud.tupdate.utils.CommonUtils
import com.cloud.tupdate.utils.DialogHelper
import com.cloud.tupdate.utils.UpdateUtils
import java.util.Calendar

/**
 * 更新提示器实现
 *
 * 默认实现 [IUpdatePrompter]，使用内置 Dialog 展示更新、评分与安装提示。
 */
class UpdatePrompter : IUpdatePrompter {
    /**
     * Records the prompt day only for non-forced automatic checks, then shows the upgrade dialog,
     * passing the manager's showCurrentVersion through to it.
     */
    override fun showUpdatePrompt(
        updateEntity: UpdateEntity,
        updateManager: IUpdateManager,
        isManualCheck: Boolean,
    ) {
        // Without a Context the method returns at once, so nothing is tracked, saved or shown.
        val context: Context = updateManager.context ?: return
        // 非强制更新且非手动检查时，记录本次提示的日期
        if (updateEntity.updateContent?.force == false && !isManualCheck) {
            // With a listener set, the day is saved only when shouldShow returns true; without one
            // it is always saved. A null updateContent or null force fails the == false test, so
            // no day is saved in that case.
            if (updateManager.getUpdateListener() != null) {
                if (updateManager.getUpdateListener()?.shouldShow() == true) {
                    // Only the day of the month is stored, e.g. 5 on the fifth, not the month or
                    // year.
                    UpdateUtils.saveUpdateDay(context, "tupdate_update_day", Calendar.getInstance().get(Calendar.DAY_OF_MONTH))
                }
            } else {
                UpdateUtils.saveUpdateDay(context, "tupdate_update_day", Calendar.getInstance().get(Calendar.DAY_OF_MONTH))
            }
        }
        AthenaUtils.trackPage("upgrade", updateEntity)
        DialogHelper.createUpgradeDialog(
            context,
            updateEntity,
            updateManager,
            object : DialogHelper.OnUpgradeClickListener {
                override fun onConfirmClick() {
                    AthenaUtils.trackUpgradeClick("upgrade", updateEntity.updateContent?.updateUrl)
                }

                override fun onCancelClick() {
                    AthenaUtils.trackUpgradeClick("cancel", updateEntity.updateContent?.updateUrl)
                }

                override fun onCheckedChange(isChecked: Boolean) {
                    // The checkbox state is tracked as 1 when checked and 0 when cleared.
                    if (isChecked) {
                        AthenaUtils.trackIgnoreClick(
                            "upgrade",
                            "upgrade_ignore_click",
                            1
                        )
                    } else {
                        AthenaUtils.trackIgnoreClick(
                            "upgrade",
                            "upgrade_ignore_click",
                            0
                        )
                    }
                    // The ignore choice is stored per update version only when force is false; for
                    // a forced or unknown update it is tracked but not saved.
                    if (updateEntity.updateContent?.force == false) {
                        UpdateUtils.saveIgnoreUpgradeDialog(updateEntity.updateContent?.updateVersion, isChecked)
                    }
                }
            },
            updateManager.showCurrentVersion,
        )
    }

    override fun showScorePrompt(
        updateEntity: UpdateEntity,
        updateManager: IUpdateManager,
    ) {
        val context: Context = updateManager.context ?: return
        AthenaUtils.trackPage("score", updateEntity)
        DialogHelper.createScoreDialog(
            context,
            updateEntity.appScoreContent,
            updateManager,
            object : DialogHelper.OnScoreClickListener {
                override fun onScoreClick() {
                    AthenaUtils.trackScoreClick("score", updateEntity.appScoreContent?.scoreDeeplink)
                    // The score record is saved for the update version before the deeplink is
                    // handed to handleScoreUrl, even when the deeplink is null.
                    UpdateUtils.saveScoreRecordByVersion(context, updateEntity.updateContent?.updateVersion, true)
                    CommonUtils.handleScoreUrl(context, updateEntity.appScoreContent?.scoreDeeplink)
                }

                override fun onCancelClick() {
                    AthenaUtils.trackScoreClick("cancel", updateEntity.appScoreContent?.scoreDeeplink)
                }
            }
        )
    }

    override fun showInstallDialog(
        updateEntity: UpdateEntity?,
        downloadEntity: DownloadEntity?,
        updateManager: IUpdateManager,
    ) {
        val context: Context = updateManager.context ?: return
        // Unlike the update prompt, install_day is saved on every call that has a Context, before
        // the dialog is built.
        UpdateUtils.saveUpdateDay(
            context,
            "install_day",
            Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        )
        AthenaUtils.trackPage("install", updateEntity)
        DialogHelper.createInstallDialog(
            context,
            object : DialogHelper.OnUpgradeClickListener {
                override fun onConfirmClick() {
                    AthenaUtils.trackInstallClick("install")
                    UpdateUtils.onInstallApk(context, updateEntity?.updateContent, downloadEntity)
                }

                override fun onCancelClick() {
                    AthenaUtils.trackInstallClick("cancel")
                }

                override fun onCheckedChange(isChecked: Boolean) {
                    if (isChecked) {
                        AthenaUtils.trackIgnoreClick(
                            "install",
                            "install_ignore_click",
                            1
                        )
                    } else {
                        AthenaUtils.trackIgnoreClick(
                            "install",
                            "install_ignore_click",
                            0
                        )
                    }
                    // The version is null if updateEntity or its content is null; unlike the
                    // upgrade dialog, the ignore choice is saved with no force check.
                    val updateVersion = updateEntity?.updateContent?.updateVersion
                    UpdateUtils.saveIgnoreInstallDialog(updateVersion, isChecked)
                }
            }
        )
    }
}
