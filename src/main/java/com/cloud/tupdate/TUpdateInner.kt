/*
 * Tracks per-URL flags for whether an update check is running and whether a prompter is shown, and
 * reads the params, checker, parser and prompter held by TUpdate.get. setCheckUrlStatus marks a
 * URL as checking and schedules a main-thread timeout that clears the flag after ten seconds. Each
 * later call for the same URL cancels the pending timeout first.
 */
package com.cloud.tupdate

import android.os.Handler
import android.os.Looper
import com.cloud.tupdate.interfaces.IUpdateChecker
import com.cloud.tupdate.interfaces.IUpdateParser
import com.cloud.tupdate.interfaces.IUpdatePrompter
import java.util.concurrent.ConcurrentHashMap

object TUpdateInner {

    private val sCheckMap = ConcurrentHashMap<String, Boolean>()
    private val sPrompterMap = ConcurrentHashMap<String, Boolean>()

    // 添加一个 Map 来保存 Runnable 引用
    private val sWaitRunnableMap = ConcurrentHashMap<String, Runnable>()

    /**
     * Bound to the main looper, so each timeout runnable runs on the main thread.
     */
    private val sMainHandler = Handler(Looper.getMainLooper())

    /**
     * In milliseconds, so 10000 is ten seconds.
     */
    private const val CHECK_TIMEOUT: Long = 10000

    /**
     * Set by TUpdate.init; picks the test or the release update URL.
     */
    var debugMode: Boolean = false

    fun setCheckUrlStatus(url: String?, isChecking: Boolean) {
        // Null or blank URLs are ignored and leave all maps unchanged.
        if (url == null || url.isBlank()) return
        sCheckMap[url] = isChecking

        // 如果有已存在的 Runnable，则先移除
        sWaitRunnableMap[url]?.let {
            // Cancelling the old timer means a second true call restarts the ten-second window
            // instead of letting the earlier timer clear the new check.
            sMainHandler.removeCallbacks(it)
            sWaitRunnableMap.remove(url)
        }

        // 如果 isChecking 为 true，启动新的定时器
        if (isChecking) {
            val runnable = Runnable {
                // 超时后重置检查状态
                sWaitRunnableMap.remove(url)
                // The flag is set to false, not removed, so the URL stays in the map.
                sCheckMap[url] = false
            }

            // 延迟 10 秒执行
            sMainHandler.postDelayed(runnable, CHECK_TIMEOUT)

            // 将 Runnable 引用保存到 sWaitRunnableMap 中
            sWaitRunnableMap[url] = runnable
        }
    }

    /**
     * Unlike the check flag, this one has no timeout and stays until set again.
     */
    fun setIsPrompterShow(url: String?, isShow: Boolean) {
        if (url == null || url.isBlank()) return
        sPrompterMap[url] = isShow
    }

    /**
     * Each access reads TUpdate.get again rather than caching the value.
     */
    val params: Map<String, String>?
        get() = TUpdate.get.mParams

    val iUpdateChecker: IUpdateChecker
        get() = TUpdate.get.mUpdateChecker
    val iUpdateParser: IUpdateParser
        get() = TUpdate.get.mUpdateParser
    val iUpdatePrompter: IUpdatePrompter
        get() = TUpdate.get.mIUpdatePrompter
}
