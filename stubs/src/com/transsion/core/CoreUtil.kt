/*
 * Stand-in for the maker's core SDK entry (com.transsion.core.CoreUtil): holds the application
 * Context that TUpdate.init gives it.
 */
package com.transsion.core

import android.content.Context

object CoreUtil {
    private var context: Context? = null

    @JvmStatic
    fun init(context: Context) {
        this.context = context.applicationContext ?: context
    }

    @JvmStatic
    fun getContext(): Context = context ?: throw IllegalStateException("CoreUtil.init was not called")
}
