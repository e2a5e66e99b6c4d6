/*
 * Callbacks for the update dialog; shouldShow defaults to true.
 */
package com.cloud.tupdate.interfaces

interface IUpdateListener {
    fun shouldShow(): Boolean = true
    fun onShow()
    fun onDismiss()
}
