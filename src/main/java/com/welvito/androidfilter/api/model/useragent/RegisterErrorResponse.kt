package com.welvito.androidfilter.api.model.useragent

import com.google.gson.annotations.SerializedName

/**
 * This is for error responses.
 * This has field names aliased to the field names in the response.
 */
class RegisterErrorResponse {
    /** Error message from the API, if present. */
    @SerializedName("message") var message: String? = null
        /**
         * Gson fills the backing field by reflection, so the private setter still allows parsing.
         */
        private set

    /**
     * If there is an error, should be `true`. Stays false only if the "error" key is absent. An
     * explicit JSON null gives null.
     */
    @SerializedName("error") val error: Boolean? = false

    override fun toString() = "RegisterErrorResponse(error=$error, message=$message)"
}
