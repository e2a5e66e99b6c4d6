/*
 * File helpers for downloads: an existence check with an optional MD5 match, path to File
 * conversion, and a content Uri from the library's FileProvider.
 */
package com.cloud.tupdate.utils

import android.net.Uri
import androidx.core.content.FileProvider
import com.cloud.tupdate.TUpdate
import java.io.File
import java.security.MessageDigest

object FileUtils {

    /**
     * The file exists and, when an md5 is given, its MD5 in hex equals it, ignoring case.
     */
    fun isFileValid(md5: String?, file: File?): Boolean {
        if (!isFileExists(file)) return false
        // A null or blank md5 skips hashing, so only the file's existence is checked.
        if (md5.isNullOrBlank()) return true
        return md5.equals(getFileMD5(file!!), ignoreCase = true)
    }

    private fun getFileMD5(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            var read = input.read(buffer)
            while (read != -1) {
                digest.update(buffer, 0, read)
                read = input.read(buffer)
            }
        }
        // Java formats a negative Byte with %02x as its unsigned value, so each byte gives two
        // lowercase hex digits and the result has 32 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    fun getFileByPath(filePath: String): File = File(filePath)

    fun isFileExists(file: File?): Boolean = file != null && file.exists()

    /**
     * A content Uri served by the library's FileProvider.
     */
    fun getUriByFile(file: File): Uri {
        val context = TUpdate.context
        // FileProvider.getUriForFile throws unless a provider with this authority is declared and
        // its configured paths include the file.
        return FileProvider.getUriForFile(context, context.packageName + ".tupdate.fileprovider", file)
    }
}
