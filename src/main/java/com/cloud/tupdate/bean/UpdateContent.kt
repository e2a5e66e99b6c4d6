/*
 * Carries the settings for one app update as an immutable value: dialog and force flags, the
 * dialog's texts, the version and the download URL. Every field is nullable and defaults to null,
 * so any field left out stays null.
 */
package com.cloud.tupdate.bean

/**
 * Being a data class, equality and copy() cover all thirteen fields, so copy(force = true) changes
 * one field and keeps the other twelve.
 */
data class UpdateContent(
    /** 是否显示updateTips弹窗 */
    val showDialog: Boolean? = null,
    /** 是否强制更新 */
    val force: Boolean? = null,
    /** 升级标题 */
    val updateTitle: String? = null,
    /** 升级的版本号 */
    val updateVersion: String? = null,
    /** 升级内容的文字提示 */
    val updateContent: String? = null,
    /** updateTips弹窗确定按钮文字 */
    val updateButton: String? = null,
    /** updateTips弹窗忽略更新的文字提示 */
    val ignoreUpdateTips: String? = null,
    /** updateTips弹窗取消更新按钮文字 */
    val cancelUpdateButton: String? = null,
    val encryptedPackage: String? = null,
    /** 升级安装包的下载URL */
    val updateUrl: String? = null,
    /** 是否通过 Google Play 更新 */
    val googlePlayUpdate: Boolean? = null,
    val updateInterval: List<Float>? = null,
    val criteriaResult: String? = null,
)
