/*
 * Receives a pre-check's outcome (update, forced flag, version) or failure.
 */
package com.cloud.tupdate.interfaces

interface IPreCheckListener {
    fun onSuccess(isUpdate: Boolean, isForce: Boolean, updateVersion: String)
    fun onFailure(code: Int, message: String)
}
