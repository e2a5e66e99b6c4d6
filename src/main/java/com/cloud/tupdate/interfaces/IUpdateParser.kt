package com.cloud.tupdate.interfaces

import com.cloud.tupdate.bean.UpdateEntity

/**
 * 版本解析器接口 - 负责将JSON字符串转换为UpdateEntity对象
 */
interface IUpdateParser {
    /**
     * 解析版本信息JSON字符串
     */
    fun parseJson(json: String?): UpdateEntity?
}
