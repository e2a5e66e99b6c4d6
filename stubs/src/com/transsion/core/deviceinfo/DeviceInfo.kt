/*
 * Stand-in for the maker's core SDK device info (com.transsion.core.deviceinfo.DeviceInfo).
 */
package com.transsion.core.deviceinfo

import android.content.Context
import android.telephony.TelephonyManager
import com.transsion.core.CoreUtil

object DeviceInfo {
    /** MCC+MNC of the SIM, or "" when there is none. */
    fun getSimOperator(): String {
        val tm = CoreUtil.getContext().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        return tm?.simOperator ?: ""
    }
}
