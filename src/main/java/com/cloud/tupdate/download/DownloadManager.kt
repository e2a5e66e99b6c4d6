package com.cloud.tupdate.download

import android.content.Context

class DownloadManager private constructor(){
    companion object {

        /**
         * Built on first access; SYNCHRONIZED lets only one thread run the initializer.
         */
        val instance: DownloadManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            DownloadManager()
        }
    }

    @JvmOverloads
    fun init(context: Context, threadCount: Int = getAppropriateThreadCount()) {
    }

    private fun getAppropriateThreadCount(): Int {
        // Twice the core count plus one, e.g. 4 cores give 9.
        return Runtime.getRuntime().availableProcessors() * 2 + 1
    }

    fun deleteCurrentTaskList() {
    }

    /**
     * @param taskId
     * @return always false
     */
    fun isFinishTask(taskId: String?): Boolean {
        return false
    }

}
