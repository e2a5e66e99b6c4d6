package com.cloud.tupdate.interfaces

import com.cloud.tupdate.bean.DownloadEntity
import com.cloud.tupdate.bean.UpdateEntity

/**
 * 更新提示器接口
 * 负责展示更新、评分、安装提示等对话框
 */
interface IUpdatePrompter {
    /**
     * 展示版本更新提示
     * @param updateEntity 版本信息
     * @param updateManager 更新管理器
     * @param isManualCheck 是否为手动检查
     */
    fun showUpdatePrompt(updateEntity: UpdateEntity, updateManager: IUpdateManager, isManualCheck: Boolean = false)
    
    /**
     * 展示评分提示
     * @param updateEntity 版本信息
     * @param updateManager 更新管理器
     */
    fun showScorePrompt(updateEntity: UpdateEntity, updateManager: IUpdateManager)
    
    /**
     * 展示安装提示
     * @param updateEntity 更新实体
     * @param downloadEntity 下载实体
     * @param updateManager 更新管理器
     */
    fun showInstallDialog(updateEntity: UpdateEntity?, downloadEntity: DownloadEntity?, updateManager: IUpdateManager)
}
