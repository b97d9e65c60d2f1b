/*
 * Builds the JSON body for agent registration. Each property is named by its @SerializedName key,
 * and the agent details sit under "user_agent" beside "secret_key".
 */
package com.welvito.androidfilter.api.model.useragent

import com.google.gson.annotations.SerializedName

data class RegisterBody(
    @SerializedName("user_agent") val userAgent: UserAgentInfo,
    @SerializedName("secret_key") val secretKey: String
) {
    /**
     * Describes the agent. whiteLabel defaults to false and tags defaults to null, so callers may
     * leave both out.
     */
    data class UserAgentInfo(
        @SerializedName("agent_type") val agentType: String,
        @SerializedName("agent_version") val agentVersion: String,
        @SerializedName("client_id") val clientID: String,
        @SerializedName("hostname") val hostname: String,
        @SerializedName("os_version") val osVersion: String,
        @SerializedName("os_name") val osName: String,
        @SerializedName("architecture") val architecture: String,
        @SerializedName("white_label") val whiteLabel: Boolean = false,
        @SerializedName("tags") val tags: String? = null
    )
}
