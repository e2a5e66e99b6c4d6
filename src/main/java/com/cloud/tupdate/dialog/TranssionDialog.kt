/*
 * Builds a Dialog without a title from a layout id and lets callers drive progress bars inside it.
 * The Builder records only the options that are actually set, using null for unset options and
 * zero for no layout. build applies just those, so the Dialog keeps its own defaults for
 * everything else. setMax and setProgress then act on a ProgressBar found by id in the built
 * dialog.
 */
package com.cloud.tupdate.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.Window
import android.widget.ProgressBar

/**
 * 弹窗：内容布局由 Builder 指定，未设置的选项保留 Dialog 的默认值
 */
class TranssionDialog private constructor(context: Context) : Dialog(context) {

    /**
     * Does nothing when no ProgressBar with this id is found.
     */
    fun setMax(viewId: Int, max: Int) {
        findViewById<ProgressBar>(viewId)?.max = max
    }

    fun setProgress(viewId: Int, progress: Int) {
        findViewById<ProgressBar>(viewId)?.progress = progress
    }

    class Builder(private val context: Context) {
        private var contentId = 0
        /**
         * Null means not set, so build calls no setter for it.
         */
        private var cancelOnTouchOutside: Boolean? = null
        private var cancelable: Boolean? = null
        private var onShowListener: DialogInterface.OnShowListener? = null
        private var onDismissListener: DialogInterface.OnDismissListener? = null

        fun contentId(contentId: Int): Builder {
            this.contentId = contentId
            return this
        }

        fun cancelOnTouchOutside(cancel: Boolean): Builder {
            cancelOnTouchOutside = cancel
            return this
        }

        fun cancelable(cancelable: Boolean): Builder {
            this.cancelable = cancelable
            return this
        }

        fun setOnShowListener(listener: DialogInterface.OnShowListener): Builder {
            onShowListener = listener
            return this
        }

        fun setOnDismissListener(listener: DialogInterface.OnDismissListener): Builder {
            onDismissListener = listener
            return this
        }

        fun build(): TranssionDialog {
            val dialog = TranssionDialog(context)
            // Android requires window features to be requested before content is added, so this
            // must come before setContentView.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            // A contentId of 0 means none was given, and the dialog is left without a content
            // view.
            if (contentId != 0) dialog.setContentView(contentId)
            cancelable?.let { dialog.setCancelable(it) }
            cancelOnTouchOutside?.let { dialog.setCanceledOnTouchOutside(it) }
            onShowListener?.let { dialog.setOnShowListener(it) }
            onDismissListener?.let { dialog.setOnDismissListener(it) }
            return dialog
        }
    }
}
