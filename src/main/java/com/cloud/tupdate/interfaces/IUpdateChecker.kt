package com.cloud.tupdate.interfaces

/**
 * 更新检查器接口
 *
 * 负责执行实际的版本检查请求，并处理检查结果。
 */
interface IUpdateChecker {
    /**
     * 执行版本检查
     */
    fun checkVersion(
        url: String,
        headers: Map<String, String>?,
        params: Map<String, String>?,
        updateManager: IUpdateManager,
    )

    /**
     * 执行版本预检查
     */
    fun preCheckVersion(
        url: String,
        headers: Map<String, String>?,
        params: Map<String, String>?,
        updateManager: IUpdateManager,
        iPreCheckListener: IPreCheckListener?,
        isManualCheck: Boolean = false,
    )

    /**
     * 处理版本检查返回的结果字符串
     */
    fun processCheckResult(result: String, updateManager: IUpdateManager)
}
