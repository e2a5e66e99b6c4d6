package com.cloud.tupdate.download

/**
 * Called on the main thread. onStart comes again with each progress step.
 */
interface DownloadTaskListener {
    fun onConnecting(downloadTask: DownloadTask?)
    fun onStart(downloadTask: DownloadTask?)
    fun onCancel(downloadTask: DownloadTask?)
    fun onFinish(downloadTask: DownloadTask?)
    fun onError(downloadTask: DownloadTask?, error: Int)
}
