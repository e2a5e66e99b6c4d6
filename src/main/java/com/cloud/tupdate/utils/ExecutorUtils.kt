/*
 * Supplies a lazily created cached thread pool for background work and an executor that posts each
 * task to the main looper.
 */
package com.cloud.tupdate.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.Executors

object ExecutorUtils {

    private val ioExecutor: Executor by lazy { Executors.newCachedThreadPool() }

    private val mainExecutor = Executor { Handler(Looper.getMainLooper()).post(it) }

    /** 后台线程池 */
    fun io(): Executor = ioExecutor

    /** 主线程 */
    fun main(): Executor = mainExecutor
}
