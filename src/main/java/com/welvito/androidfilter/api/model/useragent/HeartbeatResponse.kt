/*
 * Carries a success flag that is false by default and read-only outside the class.
 */
package com.welvito.androidfilter.api.model.useragent

class HeartbeatResponse {
    var success: Boolean = false
        private set

    override fun toString() = "HeartbeatResponse(success=$success)"
}
