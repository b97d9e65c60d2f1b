package com.welvito.androidfilter.api.model.useragent

import com.google.gson.annotations.SerializedName

/**
 * Represents a sync response.
 * This has field names aliased to the field names in the response.
 */
class SyncResponse {
    var success: Boolean = false
        private set

    /**
     * Null when the response has no "user_id", unlike siteID, which falls back to 0.
     */
    @SerializedName("user_id") var userId: Long? = null

    @SerializedName("site_id") var siteID: Int = 0
        private set

    var gdpr: Boolean = false
        private set

    @SerializedName("local_domains")
    var localDomains: Set<String> = setOf()

    @SerializedName("local_resolvers")
    var localResolvers: Set<String> = setOf()

    override fun toString() = "SyncResponse(success=$success, siteID=$siteID, gdpr=$gdpr)"
}
