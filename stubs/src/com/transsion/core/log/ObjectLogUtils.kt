/*
 * Stand-in for the maker's core SDK logger (com.transsion.core.log.ObjectLogUtils): writes to
 * android.util.Log under the given tag, or the global tag when none is given. The log head names
 * the calling line, invokeLayer frames above the logger.
 */
package com.transsion.core.log

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

class ObjectLogUtils private constructor(private val builder: Builder) {
    private var invokeLayer = 1

    class Builder {
        internal var globalTag = ""
        internal var logSwitch = true
        internal var logHeadSwitch = true
        internal var borderSwitch = true

        fun setGlobalTag(tag: String): Builder = apply { globalTag = tag }

        fun setLogSwitch(logSwitch: Boolean): Builder = apply { this.logSwitch = logSwitch }

        fun setLogHeadSwitch(logHeadSwitch: Boolean): Builder = apply { this.logHeadSwitch = logHeadSwitch }

        fun setBorderSwitch(borderSwitch: Boolean): Builder = apply { this.borderSwitch = borderSwitch }

        fun create(): ObjectLogUtils = ObjectLogUtils(this)
    }

    fun getBuilder(): Builder = builder

    fun setInvokeLayer(invokeLayer: Int) {
        this.invokeLayer = invokeLayer
    }

    fun v(tag: String?, msg: String?) = print(Log.VERBOSE, tag, msg, null)
    fun v(tag: String?, msg: String?, t: Throwable?) = print(Log.VERBOSE, tag, msg, t)
    fun d(tag: String?, msg: String?) = print(Log.DEBUG, tag, msg, null)
    fun d(tag: String?, msg: String?, t: Throwable?) = print(Log.DEBUG, tag, msg, t)
    fun i(msg: String?) = print(Log.INFO, null, msg, null)
    fun i(tag: String?, msg: String?) = print(Log.INFO, tag, msg, null)
    fun i(tag: String?, msg: String?, t: Throwable?) = print(Log.INFO, tag, msg, t)
    fun w(tag: String?, msg: String?) = print(Log.WARN, tag, msg, null)
    fun w(tag: String?, msg: String?, t: Throwable?) = print(Log.WARN, tag, msg, t)
    fun e(tag: String?, msg: String?) = print(Log.ERROR, tag, msg, null)
    fun e(tag: String?, msg: String?, t: Throwable?) = print(Log.ERROR, tag, msg, t)

    /** Pretty-prints a JSON object or array at debug level. */
    fun json(tag: String?, json: String?) {
        val text = json?.trim() ?: ""
        val pretty = try {
            if (text.startsWith("[")) JSONArray(text).toString(2) else JSONObject(text).toString(2)
        } catch (e: Exception) {
            text
        }
        print(Log.DEBUG, tag, pretty, null)
    }

    private fun print(priority: Int, tag: String?, msg: String?, t: Throwable?) {
        if (!builder.logSwitch) return
        var text = msg ?: "null"
        if (builder.logHeadSwitch) {
            val caller = Throwable().stackTrace
                .dropWhile { it.className == ObjectLogUtils::class.java.name }
                .getOrNull(invokeLayer)
            if (caller != null) text = "[${caller.fileName}:${caller.lineNumber} ${caller.methodName}] $text"
        }
        if (builder.borderSwitch) text = "┌────\n│ " + text.replace("\n", "\n│ ") + "\n└────"
        if (t != null) text += "\n" + Log.getStackTraceString(t)
        Log.println(priority, if (tag.isNullOrEmpty()) builder.globalTag else tag, text)
    }
}
