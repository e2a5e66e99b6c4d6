/*
 * Builds and shows the library's update-flow dialogs: an upgrade prompt, an app-score prompt, a
 * download progress dialog and an install prompt, each made from a layout through
 * TranssionDialog.Builder. Text comes from UpdateContent or AppScoreContent when present and
 * non-blank, otherwise from string resources. IUpdateManager supplies the window position and
 * margin, whether the ignore option is hidden, and the listeners that hear of show and dismiss and
 * are asked through shouldShow whether to display. The progress dialog works with DownloadManager:
 * it reuses or creates a DownloadTask keyed by the URL's hash, binds a listener that moves the
 * bar, and starts the APK install once the task finishes. Each dialog's show is skipped when the
 * Context is a finishing Activity.
 */
package com.cloud.tupdate.utils

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.CheckBox
import android.widget.ScrollView
import android.widget.TextView
import com.cloud.tupdate.R
import com.cloud.tupdate.bean.AppScoreContent
import com.cloud.tupdate.bean.DownloadEntity
import com.cloud.tupdate.bean.UpdateContent
import com.cloud.tupdate.bean.UpdateEntity
import com.cloud.tupdate.dialog.DialogPosition
import com.cloud.tupdate.dialog.TranssionDialog
import com.cloud.tupdate.download.DownloadManager
import com.cloud.tupdate.download.DownloadTask
import com.cloud.tupdate.download.DownloadTaskListener
import com.cloud.tupdate.interfaces.IUpdateManager
import com.tmc.utils.LogUtil
import com.transsion.core.utils.ScreenUtil
import java.text.DecimalFormat

/**
 * Holds no state of its own; every method lives in the companion object and builds a fresh dialog
 * on each call.
 */
class DialogHelper {

    /**
     * Callback set shared by the upgrade and install dialogs: confirm and cancel follow the two
     * buttons, and onCheckedChange reports each change of the ignore checkbox, whether made by
     * tapping the box or its surrounding row.
     */
    interface OnUpgradeClickListener {
        fun onConfirmClick()
        fun onCancelClick()
        fun onCheckedChange(isChecked: Boolean)
    }

    /**
     * Callbacks for the score dialog; each one fires after that button has asked the dialog to
     * dismiss.
     */
    interface OnScoreClickListener {
        fun onScoreClick()
        fun onCancelClick()
    }

    companion object {

        /**
         * 创建升级弹窗
         *
         * @param context
         * @param updateEntity
         * @param updateManager
         * @param onUpgradeClickListener
         */
        fun createUpgradeDialog(
            context: Context,
            updateEntity: UpdateEntity,
            updateManager: IUpdateManager,
            onUpgradeClickListener: OnUpgradeClickListener? = null,
            showCurrentVersion: Boolean = false
        ) {
            val updateContent = updateEntity.updateContent
            // A null force counts as forced, as for the buttons below, so the back key can't
            // cancel it either. Without updateContent the dialog stays cancelable.
            val force = updateContent != null && updateContent.force != false

            // Nullable vars so the scroll and pre-draw listeners below can read whatever the
            // guarded lookups found; any lookup that fails leaves its var null.
            var contentScrollViewTop: View? = null
            var contentScrollViewBottom: View? = null
            var currentVersionTv: TextView? = null
            var llIgnore: View? = null
            var cbIgnore: CheckBox? = null
            var updateBottomDivider: View? = null
            var contentScrollView: ScrollView? = null

            // Outside touches never cancel the upgrade dialog, and the back key cancels it only
            // when it is not forced. The show and dismiss hooks call getUpdateListener when they
            // fire, so they reach the listener set at that moment.
            val builder = TranssionDialog.Builder(context)
                .contentId(R.layout.tupdate_layout_upgrade_dialog)
                .cancelOnTouchOutside(false)
                .cancelable(!force)
                .setOnShowListener { updateManager.getUpdateListener()?.onShow() }
                .setOnDismissListener { updateManager.getUpdateListener()?.onDismiss() }
            // The Window may be null, so every use of it goes through safe calls.
            val dialog = builder.build()
            val dialogWindow = dialog?.window
            // Places the window as updateManager asks: TOP passes getDialogMargin through
            // ScreenUtil.dip2px for the y offset, MIDDLE only centers, and BOTTOM sets the literal
            // 32 as its y offset with no conversion.
            when (updateManager.getDialogPosition()) {
                DialogPosition.TOP -> {
                    dialogWindow?.setGravity(Gravity.TOP)
                    val layoutParams = dialogWindow?.attributes
                    layoutParams?.y = ScreenUtil.dip2px(updateManager.getDialogMargin())
                    dialogWindow?.attributes = layoutParams
                }

                DialogPosition.MIDDLE -> {
                    dialogWindow?.setGravity(Gravity.CENTER)
                }

                DialogPosition.BOTTOM -> {
                    dialogWindow?.setGravity(Gravity.BOTTOM)
                    val layoutParams = dialogWindow?.attributes
                    layoutParams?.y = 32
                    dialogWindow?.attributes = layoutParams
                }
            }

            // These five lookups have no try; a view missing from the layout comes back null and
            // its later safe calls do nothing.
            val updateTitleTv = dialog?.findViewById<TextView>(R.id.updateTitleTv)
            val updateVersionTv = dialog?.findViewById<TextView>(R.id.updateVersionTv)
            val updateContentTv = dialog?.findViewById<TextView>(R.id.updateContentTv)
            val btnNegative = dialog?.findViewById<Button>(R.id.updateNegativeBtn)
            val btnPositive = dialog?.findViewById<Button>(R.id.updatePositiveBtn)
            // Each optional view gets its own try, so a lookup that throws is logged and the other
            // lookups still run.
            try {
                llIgnore = dialog?.findViewById<View>(R.id.ll_ignore)
            } catch (e: Exception) {
                LogUtil.e(e)
            }
            try {
                cbIgnore = dialog?.findViewById<CheckBox>(R.id.updateIgnoreCb)
            } catch (e: Exception) {
                LogUtil.e(e)
            }

            try {
                currentVersionTv = dialog?.findViewById<TextView>(R.id.currentVersionTv)
            } catch (e: Exception) {
                LogUtil.e(e)
            }

            try {
                contentScrollViewTop = dialog?.findViewById<View>(R.id.contentScrollViewTop)
                contentScrollViewBottom = dialog?.findViewById<View>(R.id.contentScrollViewBottom)
            } catch (e: Exception) {
                LogUtil.e(e)
            }

            try {
                updateBottomDivider = dialog?.findViewById<View>(R.id.updateBottomDivider)
            } catch (e: Exception) {
                LogUtil.e(e)
            }
            try {
                contentScrollView = dialog?.findViewById<ScrollView>(R.id.contentScrollView)
            } catch (e: Exception) {
                LogUtil.e(e)
            }
            var ignoreUpdateTips: TextView? = null
            try {
                ignoreUpdateTips = dialog?.findViewById<TextView>(R.id.ignoreUpdateTips)
            } catch (e: Exception) {
                AdLogUtil.Log().e(Log.getStackTraceString(e))
            }

            // The scrollbar starts off and is turned on only by the pre-draw check below, once the
            // content turns out taller than the viewport.
            contentScrollView?.setVerticalScrollBarEnabled(false)
            // Shared by the two listeners: written by the pre-draw pass, then read on every scroll
            // to decide whether the top and bottom indicator views change at all.
            var isScroll = false
            // Hides the top indicator at the start and the bottom one at the end, showing both in
            // between. The end is where scrollY equals child height minus viewport height, e.g. an
            // 800 px child in a 500 px viewport ends at 300.
            contentScrollView?.viewTreeObserver?.addOnScrollChangedListener {
                try {
                    val scrollY = contentScrollView!!.scrollY
                    val view = contentScrollView!!.getChildAt(0)
                    if (isScroll) {
                        if (scrollY <= 0) {
                            contentScrollViewTop?.visibility = View.GONE
                            contentScrollViewBottom?.visibility = View.VISIBLE
                        } else if (scrollY == view.height - contentScrollView!!.height) {
                            contentScrollViewTop?.visibility = View.VISIBLE
                            contentScrollViewBottom?.visibility = View.GONE
                        } else {
                            contentScrollViewTop?.visibility = View.VISIBLE
                            contentScrollViewBottom?.visibility = View.VISIBLE
                        }
                    }

                } catch (e: Exception) {
                    LogUtil.e(e)
                }
            }
            // Runs before a frame is drawn, after layout: compares the child's height with the
            // viewport to set isScroll and the first state of the bottom indicator, then
            // unregisters itself. With no child, isScroll stays false. Returning true lets the
            // frame draw.
            contentScrollView?.viewTreeObserver?.addOnPreDrawListener(object :
                ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    try {
                        val view = contentScrollView!!.getChildAt(0)
                        view?.let {
                            val height = view.height
                            isScroll = contentScrollView!!.height < height
                            if (isScroll) {
                                contentScrollViewBottom?.visibility = View.VISIBLE
                                contentScrollView!!.setVerticalScrollBarEnabled(true)
                            } else {
                                contentScrollViewBottom?.visibility = View.GONE
                            }
                        }
                        contentScrollView!!.viewTreeObserver?.removeOnPreDrawListener(this)
                    } catch (e: Exception) {
                        LogUtil.e(e)
                    }
                    return true
                }
            })

            // Tapping the row flips the checkbox; if the checkbox is null nothing is assigned. The
            // listener then hears of the change through the checkbox's own handler.
            llIgnore?.setOnClickListener {
                cbIgnore?.isChecked = cbIgnore?.isChecked != true
            }

            // Fires for row taps and direct taps alike, so the caller sees every toggle.
            cbIgnore?.setOnCheckedChangeListener { _, isChecked ->
                onUpgradeClickListener?.onCheckedChange(isChecked)
            }

            // A null or blank title from the server falls back to the default resource title.
            val title = if (updateContent?.updateTitle.isNullOrBlank()) {
                context.getString(R.string.text_update_dialog_title)
            } else {
                updateContent?.updateTitle
            }
            updateTitleTv?.setText(title)

            // Only a null or empty version hides the line; a whitespace-only version is still
            // shown, formatted into the version template.
            if (updateContent?.updateVersion.isNullOrEmpty()) {
                updateVersionTv?.visibility = View.GONE
            } else {
                updateVersionTv?.visibility = View.VISIBLE
                val updateVersion = context.getString(R.string.text_update_version)
                val content = String.format(updateVersion, updateContent?.updateVersion)
                updateVersionTv?.setText(content)
            }

            // Same fallback rule as the title, used for the body text and then for the ignore tip.
            val content = if (updateContent?.updateContent.isNullOrBlank()) {
                context.getString(R.string.text_update_content)
            } else {
                updateContent?.updateContent
            }
            updateContentTv?.setText(content)


            val ignoreUpdateTipsContent = if (updateContent?.ignoreUpdateTips.isNullOrBlank()) {
                context.getString(R.string.text_update_ignore)
            } else {
                updateContent?.ignoreUpdateTips
            }
            ignoreUpdateTips?.setText(ignoreUpdateTipsContent)

            // When asked, the installed app's version name goes into the current-version template;
            // otherwise the line is hidden.
            if (showCurrentVersion) {
                currentVersionTv?.visibility = View.VISIBLE
                val tips = context.getString(R.string.text_update_current_version)
                val version = String.format(tips, CommonUtils.getAppVersionName(context))
                currentVersionTv?.text = version
            } else {
                currentVersionTv?.visibility = View.GONE
            }

            // Button labels fall back to resources when the server value is null or blank.
            var confirmStr = updateContent?.updateButton
            if (confirmStr.isNullOrBlank()) {
                confirmStr = context.getString(R.string.text_update_button)
            }
            btnPositive?.text = confirmStr
            // The caller's confirm callback runs first, then CommonUtils.handleUpdateUrl gets the
            // entity, manager and dialog; this handler does not dismiss the dialog itself.
            btnPositive?.setOnClickListener {

                onUpgradeClickListener?.onConfirmClick()

                CommonUtils.handleUpdateUrl(updateEntity, updateManager, dialog)
            }

            var cancelStr = updateContent?.cancelUpdateButton
            if (cancelStr.isNullOrBlank()) {
                cancelStr = context.getString(R.string.text_update_cancel)
            }
            btnNegative?.text = cancelStr
            // Dismisses first, then reports the cancel to the caller.
            btnNegative?.setOnClickListener {
                dialog.dismiss()

                onUpgradeClickListener?.onCancelClick()
            }

            // force 为空时也按强制更新处理
            if (updateContent != null && updateContent.force != false) {
                // With no cancel button, no ignore row and no back-key cancel, a forced update
                // leaves only the positive button.
                btnNegative?.visibility = View.GONE
                llIgnore?.visibility = View.GONE
                updateBottomDivider?.visibility = View.GONE
            } else {
                // In the optional case the negative button and divider always show, and the ignore
                // row shows unless updateManager asks to hide it.
                if (updateManager.isHideIgnoreVersion()) {
                    llIgnore?.visibility = View.GONE
                } else {
                    llIgnore?.visibility = View.VISIBLE
                }
                btnNegative?.visibility = View.VISIBLE
                updateBottomDivider?.visibility = View.VISIBLE
            }

            try {
                AdLogUtil.Log()
                    .i(
                        "update",
                        "showCurrentVersion = $showCurrentVersion,  isHideIgnoreVersion = ${updateManager.isHideIgnoreVersion()}, position = ${updateManager.getDialogPosition()}"
                    )
                // A registered listener can veto display by returning false from shouldShow; with
                // no listener, or any other answer, the dialog shows unless the Context is a
                // finishing Activity. Exceptions from show are logged, not thrown.
                if (updateManager.getUpdateListener() != null && updateManager.getUpdateListener()?.shouldShow() == false) {
                } else {
                    if (context is Activity) {
                        if (!context.isFinishing) {
                            dialog.show()
                        }
                    } else {
                        dialog.show()
                    }
                }
            } catch (e: Exception) {
                LogUtil.e(e)
            }
        }

        /**
         * 创建打分弹窗
         *
         * @param context
         * @param appScoreContent
         * @param updateManager
         * @param onScoreClickListener
         */
        fun createScoreDialog(
            context: Context,
            appScoreContent: AppScoreContent?,
            updateManager: IUpdateManager,
            onScoreClickListener: OnScoreClickListener? = null
        ) {
            // The score dialog sets neither cancelable nor outside-touch behavior, so the
            // builder's defaults apply; its hooks go to getScoreListener, not the update listener.
            val builder = TranssionDialog.Builder(context)
                .contentId(R.layout.tupdate_score_dialog)
                .setOnShowListener { updateManager.getScoreListener()?.onShow() }
                .setOnDismissListener { updateManager.getScoreListener()?.onDismiss() }
            val dialog: TranssionDialog = builder.build()
            val dialogWindow = dialog?.window
            // Same placement as the upgrade dialog, except that BOTTOM also passes getDialogMargin
            // through dip2px for its offset.
            when (updateManager.getDialogPosition()) {
                DialogPosition.TOP -> {
                    dialogWindow?.setGravity(Gravity.TOP)
                    val layoutParams = dialogWindow?.attributes
                    layoutParams?.y = ScreenUtil.dip2px(updateManager.getDialogMargin())
                    dialogWindow?.attributes = layoutParams
                }

                DialogPosition.MIDDLE -> {
                    dialogWindow?.setGravity(Gravity.CENTER)
                }

                DialogPosition.BOTTOM -> {
                    dialogWindow?.setGravity(Gravity.BOTTOM)
                    val layoutParams = dialogWindow?.attributes
                    layoutParams?.y = ScreenUtil.dip2px(updateManager.getDialogMargin())
                    dialogWindow?.attributes = layoutParams
                }
            }
            val scoreTitle: TextView? = dialog?.findViewById(R.id.tv_score_title)
            val scoreContent: TextView? = dialog?.findViewById(R.id.tv_score_content)
            // With no title the title view is hidden and the content uses update_color_191F2B;
            // with a title, the title shows and the content uses update_color_92969E.
            val title = appScoreContent?.scoreTitle
            if (title.isNullOrBlank()) {
                scoreTitle?.visibility = View.GONE
                scoreContent?.setTextColor(context.resources.getColor(R.color.update_color_191F2B))
            } else {
                scoreTitle?.visibility = View.VISIBLE
                scoreTitle?.text = appScoreContent?.scoreTitle
                scoreContent?.setTextColor(context.resources.getColor(R.color.update_color_92969E))
            }

            // Content, score button and cancel button each fall back to resources when null or
            // blank.
            val content = appScoreContent?.scoreContent
            if (content.isNullOrBlank()) {
                scoreContent?.text = context.getString(R.string.text_update_score_content)
            } else {
                scoreContent?.text = appScoreContent?.scoreContent
            }
            val btnNegative: Button? = dialog?.findViewById(R.id.btn_negative)
            val btnPositive: Button? = dialog?.findViewById(R.id.btn_positive)

            var scoreStr = appScoreContent?.scoreButton
            if (scoreStr.isNullOrBlank()) {
                scoreStr = context.getString(R.string.text_update_score_button)
            }
            btnPositive?.setText(scoreStr)
            var cancelStr = appScoreContent?.cancelScoreButton
            if (cancelStr.isNullOrBlank()) {
                cancelStr = context.getString(R.string.text_update_cancel)
            }
            btnNegative?.setText(cancelStr)
            // Both buttons dismiss inside a try, so a failing dismiss is logged and the caller's
            // callback still runs.
            btnNegative?.setOnClickListener { v: View? ->
                try {
                    dialog.dismiss()
                } catch (e: Exception) {
                    LogUtil.e(e)
                }

                onScoreClickListener?.onCancelClick()
            }
            btnPositive?.setOnClickListener { v: View? ->
                try {
                    dialog.dismiss()
                } catch (e: Exception) {
                    LogUtil.e(e)
                }

                onScoreClickListener?.onScoreClick()
            }

            try {
                // Display follows the same shouldShow veto and finishing-Activity check as the
                // upgrade dialog, using the score listener.
                if (updateManager.getScoreListener() != null && updateManager.getScoreListener()?.shouldShow() == false) {
                } else {
                    if (context is Activity) {
                        if (!context.isFinishing) {
                            dialog.show()
                        }
                    } else {
                        dialog.show()
                    }
                }

            } catch (e: Exception) {
                LogUtil.e(e)
            }

        }

        /**
         * 创建升级更新进度条
         *
         * @param context
         * @param updateContent
         */
        fun createProgressDialog(context: Context, updateContent: UpdateContent?) {
            // Without a usable URL no dialog is built and nothing is downloaded.
            val url = updateContent?.updateUrl
            if (url.isNullOrBlank()) {
                return
            }
            // The URL's hashCode as a string is the task key, so a second call for the same URL
            // finds the task already held by DownloadManager and reuses it rather than building a
            // new DownloadTask.
            val taskId = url.hashCode().toString()
            // A var because it is replaced below when no task exists; the cancel lambda captures
            // the variable, not its value at this point, so it cancels whichever task ends up
            // assigned.
            var downloadTask = DownloadManager.instance.getTask(taskId)

            val progressDialog = TranssionDialog.Builder(context)
                .contentId(R.layout.tupdate_dialog_progress)
                .build()

            // The bar runs 0..100 to match the whole-number percent from getPercent, and the label
            // starts at 0.
            progressDialog.setMax(R.id.dialog_progress_bar, 100)
            progressDialog.setProgress(R.id.dialog_progress_bar, 0)
            val progressNumTv: TextView? = progressDialog.findViewById(R.id.dialog_progress_tv)
            progressNumTv?.text = String.format(context.getString(R.string.text_progress_format), 0)
            // Cancel closes the dialog, tracks a "cancel" download click and asks DownloadManager
            // to cancel the task.
            val btnNegative: Button? = progressDialog.findViewById(R.id.btn_negative)
            btnNegative?.setOnClickListener {
                progressDialog.dismiss()
                AthenaUtils.trackDownloadClick("cancel")
                DownloadManager.instance.cancelTask(downloadTask)
            }

            // The dialog shows before the download is started or resumed; if the Activity is
            // finishing it stays hidden, but the task code below still runs.
            if (context is Activity) {
                if (!context.isFinishing) {
                    progressDialog.show()
                }
            } else {
                progressDialog.show()
            }

            // A new task gets its listener before addTask, so callbacks from the start of the
            // download reach this dialog. The entity is labelled with the new-task string and
            // tagged with taskId for later lookup.
            if (downloadTask == null) {
                val downloadEntity =
                    DownloadEntity(context.getString(R.string.text_update_new_task), url)
                downloadEntity.taskId = taskId
                downloadTask = DownloadTask(context, downloadEntity)
                setListener(context, updateContent, downloadTask, progressDialog, progressNumTv)
                DownloadManager.instance.addTask(downloadTask)
            } else {
                // An existing task first has its listener replaced by one bound to this dialog. If
                // it has no entity the method stops here, leaving the dialog shown at 0.
                setListener(context, updateContent, downloadTask, progressDialog, progressNumTv)
                val taskEntity = downloadTask.downloadEntity
                if (taskEntity == null) {
                    return
                }
                // 按任务状态重新加入或恢复下载，已完成的直接安装
                when (taskEntity.taskStatus) {
                    // The literal statuses 0 and 4 sit beside the named constants; both re-add the
                    // task, as do connecting, downloading and error. Any status not listed does
                    // nothing.
                    0 -> {
                        DownloadManager.instance.addTask(downloadTask)
                    }

                    DownloadTask.STATUS_CONNECTING -> {
                        DownloadManager.instance.addTask(downloadTask)
                    }

                    // A paused task is resumed rather than re-added.
                    DownloadTask.STATUS_PAUSE -> {
                        DownloadManager.instance.resumeTask(downloadTask)
                    }

                    DownloadTask.STATUS_DOWNLOADING -> {
                        DownloadManager.instance.addTask(downloadTask)
                    }

                    4 -> {
                        DownloadManager.instance.addTask(downloadTask)
                    }

                    DownloadTask.STATUS_ERROR -> {
                        DownloadManager.instance.addTask(downloadTask)
                    }

                    // A finished task needs no download: the dialog closes and the install starts
                    // from the data stored under taskId.
                    DownloadTask.STATUS_FINISH -> {
                        progressDialog.dismiss()
                        UpdateUtils.onInstallApk(
                            context,
                            updateContent,
                            UpdateUtils.getDownLoadData(taskId)
                        )
                    }

                }
            }
        }


        /**
         * 创建弹窗
         *
         * @param context
         * @param  onUpgradeClickListener
         */
        fun createInstallDialog(context: Context, onUpgradeClickListener: OnUpgradeClickListener? = null) {
            // The install dialog uses only fixed resource texts, with no shouldShow check and no
            // position handling, so the builder's default window settings apply.
            val builder = TranssionDialog.Builder(context)
                .contentId(R.layout.tupdate_layout_install_dialog)
            val dialog = builder.build()

            val installTitleTv = dialog?.findViewById<TextView>(R.id.installTitleTv)
            val installContentTv = dialog?.findViewById<TextView>(R.id.installContentTv)
            val cbIgnore = dialog?.findViewById<CheckBox>(R.id.installIgnoreCb)
            val llIgnore = dialog?.findViewById<View>(R.id.ll_ignore)

            // Row tap toggles the checkbox as in the upgrade dialog, and the checkbox reports each
            // change to onCheckedChange.
            llIgnore?.setOnClickListener {
                cbIgnore?.isChecked = cbIgnore?.isChecked != true
            }

            cbIgnore?.setOnCheckedChangeListener { _, isChecked ->
                onUpgradeClickListener?.onCheckedChange(isChecked)
            }

            installTitleTv?.setText(context.getString(R.string.text_install_dialog_title))
            installContentTv?.setText(context.getString(R.string.text_install_content))
            val btnNegative: Button? = dialog?.findViewById(R.id.btn_negative)
            val btnPositive: Button? = dialog?.findViewById(R.id.btn_positive)


            btnPositive?.setText(context.getString(R.string.text_install_button))

            btnNegative?.setText(context.getString(R.string.text_update_cancel))
            btnNegative?.setOnClickListener { v: View? ->
                try {
                    dialog.dismiss()
                } catch (e: Exception) {
                    LogUtil.e(e)
                }

                onUpgradeClickListener?.onCancelClick()
            }
            // Confirm dismisses first and then calls onConfirmClick.
            btnPositive?.setOnClickListener { v: View? ->
                try {
                    dialog.dismiss()
                } catch (e: Exception) {
                    LogUtil.e(e)
                }

                onUpgradeClickListener?.onConfirmClick()
            }

            try {

                if (context is Activity) {
                    if (!context.isFinishing) {
                        dialog.show()
                    }
                } else {
                    dialog.show()
                }

            } catch (e: Exception) {
                LogUtil.e(e)
            }

        }

        /**
         * 更新ProgressDialog监听事件
         *
         * @param context
         * @param downloadTask
         * @param dialog
         * @param progressNumView
         */
        private fun setListener(
            context: Context,
            updateContent: UpdateContent?,
            downloadTask: DownloadTask,
            dialog: TranssionDialog,
            progressNumView: TextView?
        ) {
            // Without an entity no listener is set, so the task keeps whatever listener it had
            // before.
            val downloadEntity = downloadTask.downloadEntity ?: return
            downloadTask.setListener(object : DownloadTaskListener {
                override fun onConnecting(downloadTask: DownloadTask?) {
                    LogUtil.i("onConnecting")
                }

                // Each onStart recomputes the whole percent from the entity's completed and total
                // sizes and pushes it to the bar and the label. A status-1 tracking event is sent
                // whenever that percent is exactly 1, e.g. 10 of 1000 bytes.
                override fun onStart(downloadTask: DownloadTask?) {
                    val progress = getPercent(downloadEntity.completedSize, downloadEntity.totalSize)
                        .toInt()
                    if (progress == 1) {
                        val eventBundle = Bundle().apply {
                            putInt("download_status", 1)
                        }
                        AthenaUtils.trackOtherEvent("download_status", eventBundle)
                    }
                    dialog.setProgress(R.id.dialog_progress_bar, progress)
                    progressNumView?.text =
                        String.format(context.getString(R.string.text_progress_format), progress)
                }

                override fun onCancel(downloadTask: DownloadTask?) {
                    LogUtil.i("onCancel")
                }

                // On finish a status-2 event is tracked, the dialog closes and the APK install
                // starts with this task's entity.
                override fun onFinish(downloadTask: DownloadTask?) {
                    val eventBundle = Bundle().apply {
                        putInt("download_status", 2)
                    }
                    AthenaUtils.trackOtherEvent("download_status", eventBundle)
                    dialog.dismiss()
                    UpdateUtils.onInstallApk(context, updateContent, downloadEntity)
                }

                // Connect, cancel and error are only logged; nothing here dismisses the dialog on
                // error.
                override fun onError(downloadTask: DownloadTask?, error: Int) {
                    LogUtil.i("onError")
                }

            })

        }

        /**
         * Gives the percent as a whole-number string. DecimalFormat rounds half-even, so 25 of
         * 1000 (2.5) gives "2" and 35 of 1000 (3.5) gives "4"; a total of zero or less gives "0"
         * without dividing.
         */
        private fun getPercent(completed: Long, total: Long): String {
            if (total > 0) {
                val percent = completed / total.toDouble() * 100
                val decimalFormat = DecimalFormat("0") // 格式化为整数
                return decimalFormat.format(percent) // 返回的是String类型的
            } else {
                return "0"
            }
        }
    }
}
