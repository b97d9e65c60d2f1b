package com.welvito.androidfilter.api.model.useragent

import com.google.gson.annotations.SerializedName

/**
 * Represents a registration response.
 * This has field names aliased to the field names in the response.
 */
class RegisterResponse {
    /** If the registration was successful. */
    @SerializedName("success") var success: Boolean = false
        private set

    /** The Agent ID. */
    @SerializedName("id") var id: String? = null
        /**
         * Null when the response has no "id", e.g. on a failed registration.
         */
        private set

    /** The Site ID. */
    @SerializedName("site_id") var siteID: Int = 0
        private set

    /**
     * Defaults to false when the key is absent, like success.
     */
    @SerializedName("gdpr") var gdpr: Boolean = false
        private set

    /**
     * An absent key leaves the empty set. Gson fills the backing field even through a private
     * setter.
     */
    @SerializedName("local_domains")
    var localDomains: Set<String> = setOf()

    @SerializedName("local_resolvers")
    var localResolvers: Set<String> = setOf()

    override fun toString() = "RegisterResponse(success=$success, id=$id, siteID=$siteID, gdpr=$gdpr)"
}
