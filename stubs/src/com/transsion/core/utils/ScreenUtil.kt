/*
 * Stand-in for the maker's core SDK screen helper (com.transsion.core.utils.ScreenUtil).
 */
package com.transsion.core.utils

import com.transsion.core.CoreUtil

object ScreenUtil {
    fun dip2px(dpValue: Float): Int {
        val scale = CoreUtil.getContext().resources.displayMetrics.density
        return (dpValue * scale + 0.5f).toInt()
    }
}
