/*
 * Builds the sync request body, nesting the agent and current user details under "user_agent".
 */
package com.welvito.androidfilter.api.model.useragent

import com.google.gson.annotations.SerializedName

data class SyncBody(
    @SerializedName("user_agent") val userAgent: UserAgentInfo
) {
    /**
     * The current-user fields are nullable, so a sync can be built when no user is known.
     */
    data class UserAgentInfo(
        @SerializedName("agent_version") val agent_version: String,
        @SerializedName("hostname") val hostname: String,
        @SerializedName("current_user_name") val currentUserName: String?,
        @SerializedName("current_user_login") val currentUserLogin: String?,
        @SerializedName("current_user_uuid") val currentUserUUID: String?
    )
}
