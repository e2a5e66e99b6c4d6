/*
 * The three placements a dialog can take: top, middle or bottom.
 */
package com.cloud.tupdate.dialog

/** 弹窗显示位置 */
enum class DialogPosition {
    TOP,
    MIDDLE,
    BOTTOM
}
