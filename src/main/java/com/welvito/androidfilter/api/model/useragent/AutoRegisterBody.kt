/*
 * Wraps agent details under the "user_agent" key, with no secret key field.
 */
package com.welvito.androidfilter.api.model.useragent

import com.google.gson.annotations.SerializedName

data class AutoRegisterBody(
    @SerializedName("user_agent") val userAgent: RegisterBody.UserAgentInfo
)
