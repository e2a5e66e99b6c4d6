/*
 * Holds the SDK cache switch and a closed-versions string, both null by default.
 */
package com.cloud.tupdate.bean

data class SdkConfigInfo(
    //是否开启SDK缓存
    val openSdkCache: Boolean? = null,
    //需要关闭的版本
    val closeVersions: String? = null,
)
