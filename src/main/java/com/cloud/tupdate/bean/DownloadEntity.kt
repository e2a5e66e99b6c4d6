/*
 * Serializable, mutable record of one download: its URL, title, file name and path, task id, total
 * and completed sizes, and status.
 */
package com.cloud.tupdate.bean

import java.io.Serializable

class DownloadEntity : Serializable{
    constructor(title: String?, url: String?) {
        this.url = url
        this.title = title
    }

    /**
     * The no-argument constructor leaves every field at its declared default.
     */
    constructor()

    private var id = 0
    var url: String? = null
    var fileName: String? = null
    var filePath: String? = null
    var taskId: String? = null
    var totalSize: Long = 0
    var completedSize: Long = 0
    var taskStatus = 0
    var title: String? = null

}
