/*
 * Callbacks for the score dialog: a show check, show and dismiss.
 */
package com.cloud.tupdate.interfaces

interface IScoreListener {
    fun shouldShow(): Boolean
    fun onShow()
    fun onDismiss()
}
