package com.cloud.tupdate.download

import android.content.Context
import com.cloud.tupdate.utils.UpdateUtils
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class DownloadManager private constructor(){
    companion object {

        /**
         * Built on first access; SYNCHRONIZED lets only one thread run the initializer.
         */
        val instance: DownloadManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            DownloadManager()
        }
    }

    private var context: Context? = null
    private var executor: ExecutorService? = null
    private val tasks = ConcurrentHashMap<String, DownloadTask>()

    @JvmOverloads
    fun init(context: Context, threadCount: Int = getAppropriateThreadCount()) {
        this.context = context.applicationContext ?: context
        if (executor == null) executor = Executors.newFixedThreadPool(threadCount)
    }

    private fun getAppropriateThreadCount(): Int {
        // Twice the core count plus one, e.g. 4 cores give 9.
        return Runtime.getRuntime().availableProcessors() * 2 + 1
    }

    /** Starts the task from the beginning, unless it is already running. */
    fun addTask(downloadTask: DownloadTask) = start(downloadTask, false)

    /** Continues the task from its completedSize with a Range request. */
    fun resumeTask(downloadTask: DownloadTask) = start(downloadTask, true)

    private fun start(downloadTask: DownloadTask, resume: Boolean) {
        val taskId = downloadTask.downloadEntity?.taskId ?: return
        tasks[taskId] = downloadTask
        // A task still running (e.g. reopened right after a cancel) just keeps going
        val running = downloadTask.isRunning
        downloadTask.prepare(resume)
        if (!running) executor?.execute(downloadTask)
    }

    /** Stops the task; the part already written stays for a resume. */
    fun cancelTask(downloadTask: DownloadTask?) {
        downloadTask?.cancel()
    }

    /** The task in memory, else one rebuilt from the entity stored under taskId. */
    fun getTask(taskId: String): DownloadTask? {
        tasks[taskId]?.let { return it }
        val entity = UpdateUtils.getDownLoadData(taskId) ?: return null
        val task = DownloadTask(context ?: return null, entity)
        tasks[taskId] = task
        return task
    }

    fun deleteCurrentTaskList() {
        tasks.values.forEach { it.cancel() }
        tasks.clear()
    }

    /**
     * @param taskId
     * @return whether the stored task is finished and its file still exists
     */
    fun isFinishTask(taskId: String?): Boolean {
        val entity = UpdateUtils.getDownLoadData(taskId) ?: return false
        return entity.taskStatus == DownloadTask.STATUS_FINISH && File(entity.filePath ?: "", entity.fileName ?: "").exists()
    }

}
