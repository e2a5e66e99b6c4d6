/*
 * Callback that receives either the loaded SDK configuration or a failure code and message.
 */
package com.cloud.tupdate.config

import com.cloud.tupdate.bean.SdkConfigInfo

/** SDK 配置加载结果回调 */
interface ConfigResultListener {
    fun onLoadDataSuccess(sdkConfigInfo: SdkConfigInfo?)
    fun onLoadDataFailure(code: Int, message: String?)
}
