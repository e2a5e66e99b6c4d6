/*
 * Holds the settings for the in-app rating dialog; every field is nullable and defaults to null,
 * so any value left unset stays null.
 */
package com.cloud.tupdate.bean

data class AppScoreContent(
    // 在更新提示弹窗之后，是否再调用应用内评分弹窗
    val showAfterUpdate: Boolean? = null,

    // 评分弹窗标题
    val scoreTitle: String? = null,

    // 评分弹窗内容
    val scoreContent: String? = null,

    // 评分按钮文案
    val scoreButton: String? = null,

    // 取消评分按钮文案
    val cancelScoreButton: String? = null,

    // 评分跳转的URL
    val scoreDeeplink:String? = null,

    // 评分弹窗展示间隔列表
    val intervalDays: List<Float>? = null,

)
