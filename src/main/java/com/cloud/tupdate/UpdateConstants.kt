/*
 * Holds the string constants the update library shares: storage keys for day and version records
 * and ignore flags, a store URL, the default update query endpoint and a dialog flag key.
 */
package com.cloud.tupdate

object UpdateConstants {

    const val KEY_TUPDATE: String = "tupdate"
    const val UPDATE_DAY: String = "tupdate_update_day" //记录上一次更新弹窗
    const val KEY_INSTALL_DAY: String = "install_day" //记录上一次安装评分
    const val KEY_SCORE_RECORD: String = "score_record" //记录上一次评分完的版本
    const val KEY_UPGRADE_RECORD: String = "upgrade_record" //记录上一次更新弹窗过的版本
    const val KEY_INSTALL_RECORD: String = "install_record" //记录上一次安装完的版本
    const val KEY_LAST_UPDATE_TASK_ID: String = "last_update_task_id"
    const val KEY_IGNORE_INSTALL_DIALOG: String = "ignore_install_dialog"
    const val KEY_IGNORE_UPGRADE_DIALOG: String = "ignore_upgrade_dialog"
    /**
     * The value keeps its mixed case, so any lookup must use this exact string.
     */
    const val KEY_SHOW_AFTER_UPDATE: String = "is_show_After_Update"

    const val PALM_STORE_UPDATE_URL: String = "http://www.palmplaystore.com/"

    const val DEFAULT_UPDATE_URL: String =
        "https://update-api.example/common/app-management/v1/consumer-not-login/versioncontent/query/get"

    const val SHOW_DIALOG_KEY: String = "show_dialog_flag"
}
