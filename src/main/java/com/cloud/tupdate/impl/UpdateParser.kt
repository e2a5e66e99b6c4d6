/*
 * Turns the update server's JSON reply into an UpdateEntity by unwrapping it from BaseResponse
 * with Gson, and records each outcome through AthenaUtils.trackUpdateResponse. Every failure path
 * returns null rather than throwing.
 */
package com.cloud.tupdate.impl

import android.util.Log
import com.cloud.tupdate.bean.BaseResponse
import com.cloud.tupdate.bean.UpdateEntity
import com.cloud.tupdate.interfaces.IUpdateParser
import com.cloud.tupdate.utils.AdLogUtil
import com.cloud.tupdate.utils.AthenaUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class UpdateParser : IUpdateParser {

    /**
     * Parsing the server returns the json data to UpdateEntity
     */
    override fun parseJson(response: String?): UpdateEntity? {
        if (response.isNullOrBlank()){
            return null
        }
        return try {
            AdLogUtil.Log().i("update", "response  ->  $response")
            // These are plain substring tests on the whole text, not key lookups. For example, any
            // reply containing "error_code" anywhere is rejected even if it also has "code" and
            // "data".
            if (!response.contains("error_code") && response.contains("code") && response.contains("data")){
                val responseResult = Gson().fromJson<BaseResponse<UpdateEntity>>(response, object : TypeToken<BaseResponse<UpdateEntity>>() {}.type)
                // Success is tracked with status 1 and the server's code and message. The data
                // returned may itself be null.
                AthenaUtils.trackUpdateResponse(1, responseResult?.code.toString(), responseResult?.message)
                return responseResult?.data
            }
            AthenaUtils.trackUpdateResponse(0, "0" , "fail")
            null
        } catch (e: Exception) {
            // Malformed JSON and type mismatches from Gson land here and yield null.
            AthenaUtils.trackUpdateResponse(0, "0" , "exception fail")
            AdLogUtil.Log().e(Log.getStackTraceString(e))
            null
        }
    }
}
