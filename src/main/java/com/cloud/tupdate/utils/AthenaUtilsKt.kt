/*
 * Holds the tracker TID, channel name and both common event names.
 */
@file:JvmName("AthenaUtilsKt")

package com.cloud.tupdate.utils

const val TID: Int = 7936//sdk上报tid
const val ATHENA_CHANNEL = "upgradeSdk"
const val EVENT_UPGRADE_COMMON_EXPOSURE = "upgrade_common_exposure"
const val EVENT_UPGRADE_COMMON_CLICK = "upgrade_common_click"
