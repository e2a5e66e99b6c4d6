package com.cloud.tupdate.bean

/** 应用更新内容与应用评分内容 */
data class UpdateEntity(
    val updateContent: UpdateContent? = null,
    val appScoreContent: AppScoreContent? = null
)
