/*
 * Fetches one file over HTTP on the thread that calls run, and can resume from a partial file
 * through a Range request. A caller sets a listener, calls prepare, and then runs the task; cancel
 * asks the copy loop to stop at its next buffer. Every state change goes through update, which
 * first saves the entity and then posts the matching listener call to the main thread. The stored
 * data is therefore written before listeners hear of each state.
 */
package com.cloud.tupdate.download

import android.content.Context
import com.cloud.tupdate.bean.DownloadEntity
import com.cloud.tupdate.utils.ExecutorUtils
import com.cloud.tupdate.utils.UpdateUtils
import com.tmc.utils.LogUtil
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream

/**
 * Downloads downloadEntity.url into the SDK's cache folder, keeping the entity's sizes and status
 * current and stored under its taskId.
 */
class DownloadTask(val context: Context, val downloadEntity: DownloadEntity?) : Runnable {
    companion object {
        const val STATUS_CONNECTING = 1
        const val STATUS_PAUSE = 2
        const val STATUS_DOWNLOADING = 3
        const val STATUS_ERROR = 5
        const val STATUS_FINISH = 6

        const val ERROR_HTTP = 1
        const val ERROR_IO = 2

        /**
         * One client shared by every task, so OkHttp can reuse its connections and threads.
         */
        private val client = OkHttpClient()
    }

    private var listener: DownloadTaskListener? = null

    /**
     * cancel writes this from another thread and the copy loop reads it, so it must be volatile.
     */
    @Volatile
    private var cancelled = false

    @Volatile
    var isRunning = false
        private set

    private var resume = false

    fun setListener(listener: DownloadTaskListener) {
        this.listener = listener
    }

    /** Marks the task as queued; resume continues from completedSize. */
    fun prepare(resume: Boolean) {
        this.resume = resume
        cancelled = false
        // isRunning becomes true here, before run starts. Only update clears it, on a pause, error
        // or finish.
        isRunning = true
    }

    fun cancel() {
        cancelled = true
    }

    override fun run() {
        val entity = downloadEntity ?: return
        try {
            update(entity, STATUS_CONNECTING) { it.onConnecting(this) }
            val url = entity.url ?: throw IllegalStateException("no url")
            // If either the name or the path is missing, both are replaced, so a stored name is
            // never paired with a default path.
            if (entity.fileName.isNullOrBlank() || entity.filePath.isNullOrBlank()) {
                entity.fileName = UpdateUtils.getApkNameByDownloadUrl(url)
                entity.filePath = UpdateUtils.getDefaultDiskCacheDirPath()
            }
            val file = File(entity.filePath, entity.fileName!!)
            // A fresh start, or a partial file that is gone, resets the offset so no Range header
            // is sent. For example, resuming with 12000 bytes kept asks for bytes=12000-.
            if (!resume || !file.exists()) entity.completedSize = 0
            val request = Request.Builder().url(url)
            if (entity.completedSize > 0) request.header("Range", "bytes=${entity.completedSize}-")
            // The task id is saved before the request, so it is recorded even if the connection
            // then fails.
            UpdateUtils.saveLastUpdateTaskId(entity.taskId)
            client.newCall(request.build()).execute().use { response ->
                val body = response.body
                if (!response.isSuccessful || body == null) {
                    update(entity, STATUS_ERROR) { it.onError(this, ERROR_HTTP) }
                    return
                }
                // Only a 206 continues the part; any other answer starts the file again.
                val append = response.code == 206
                if (!append) entity.completedSize = 0
                // For a 206, contentLength is only the remaining part. After 12000 bytes kept and
                // 28000 sent, totalSize becomes 40000.
                entity.totalSize = entity.completedSize + body.contentLength()
                var lastPercent = -1L
                FileOutputStream(file, append).use { out ->
                    val input = body.byteStream()
                    val buffer = ByteArray(8192)
                    var read = input.read(buffer)
                    while (read != -1) {
                        if (cancelled) {
                            // Returning here closes both streams but keeps the partial file and
                            // the stored completedSize, which a later prepare(true) can continue
                            // from.
                            update(entity, STATUS_PAUSE) { it.onCancel(this) }
                            return
                        }
                        out.write(buffer, 0, read)
                        entity.completedSize += read
                        // Integer percent, so 8192 bytes of a 40000 total give 20. onStart fires
                        // only when this whole number changes, which is at most 101 times.
                        val percent = if (entity.totalSize > 0) entity.completedSize * 100 / entity.totalSize else 0
                        if (percent != lastPercent) {
                            lastPercent = percent
                            update(entity, STATUS_DOWNLOADING) { it.onStart(this) }
                        }
                        read = input.read(buffer)
                    }
                }
                // After a full copy, the bytes actually written become the total, replacing
                // whatever length the server declared.
                entity.totalSize = entity.completedSize
            }
            update(entity, STATUS_FINISH) { it.onFinish(this) }
        } catch (e: Exception) {
            LogUtil.e(e)
            // Any exception, including a missing URL, is reported as ERROR_IO; ERROR_HTTP covers
            // only replies that are not successful or have no body.
            update(entity, STATUS_ERROR) { it.onError(this, ERROR_IO) }
        }
    }

    private fun update(entity: DownloadEntity, status: Int, callback: (DownloadTaskListener) -> Unit) {
        entity.taskStatus = status
        // Only the two in-progress states leave isRunning true. Pause, error and finish clear it
        // before any listener is called.
        if (status != STATUS_CONNECTING && status != STATUS_DOWNLOADING) isRunning = false
        UpdateUtils.updateDownLoadData(entity.taskId, entity)
        // The listener is read when the posted block runs on the main thread, so the listener set
        // at that moment receives the call.
        ExecutorUtils.main().execute { listener?.let(callback) }
    }
}
