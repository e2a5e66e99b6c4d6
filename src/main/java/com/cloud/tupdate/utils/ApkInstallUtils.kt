/*
 * Launches the system package installer for an APK file. install resolves the file's canonical
 * path, and installNormal checks through FileUtils that the file exists. getInstallAppIntent
 * builds a VIEW intent with the APK MIME type, which is started only if some activity can handle
 * it. Exceptions at each step end in a false result instead of propagating.
 */
package com.cloud.tupdate.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.tmc.utils.LogUtil
import java.io.File

class ApkInstallUtils private constructor() {

    companion object {

        private const val REQUEST_CODE_INSTALL_APP = 999

        fun install(context: Context, apkFile: File): Boolean {
            return try {
                // canonicalPath can throw an IOException, which the catch below turns into false.
                val filePath = apkFile.canonicalPath
                installNormal(context, filePath)
            } catch (e: Exception) {
                false
            }
        }


        private fun installNormal(context: Context, filePath: String): Boolean {
            val file = FileUtils.getFileByPath(filePath)
            return if (!FileUtils.isFileExists(file)) {
                false
            } else installNormal(context, file)
        }

        private fun installNormal(context: Context, appFile: File): Boolean {
            try {
                val intent = getInstallAppIntent(appFile)
                val pm = context.packageManager
                // If getInstallAppIntent returned null, the !! throws here and the catch below
                // returns false.
                val infos = pm.queryIntentActivities(intent!!, 0)
                // An empty list means no installed app handles the intent, so nothing is started
                // and the result is false.
                if (infos.size > 0) {
                    // From an Activity the installer's result comes back to onActivityResult with
                    // request code 999, which a new task would answer at once as cancelled.
                    // Other contexts receive no result.
                    if (context is Activity) {
                        intent.removeFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivityForResult(intent, REQUEST_CODE_INSTALL_APP)
                    } else {
                        context.startActivity(intent)
                    }
                    // True only means the installer screen was launched, not that the install
                    // succeeded.
                    return true
                }
            } catch (e: Exception) {
                LogUtil.i("Apk installation failed using the intent of the system!")
            }
            return false
        }

        private fun getInstallAppIntent(appFile: File): Intent? {
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                // setFlags replaces any existing flags; the new-task flag lets a non-Activity
                // context start the intent.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                val data: Uri?
                // From API 24 on, file:// URIs cannot be shared, so a content URI is used
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Lets the installer read the content URI for the duration of this intent.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    data = FileUtils.getUriByFile(appFile)
                    intent.setDataAndType(data, "application/vnd.android.package-archive")
                } else {
                    data = Uri.fromFile(appFile)
                    intent.setDataAndType(data, "application/vnd.android.package-archive")
                }
                return intent
            } catch (e: Exception) {
                LogUtil.i("Failed to get intent for installation！")
            }
            // Reached only when building the intent or its URI threw.
            return null
        }
    }

}
