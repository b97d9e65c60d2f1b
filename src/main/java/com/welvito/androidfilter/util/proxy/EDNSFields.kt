package com.welvito.androidfilter.util.proxy

/**
 * The EDNS options a filtered query carries, under option codes from the range RFC 6891 leaves for local use.
 */
enum class EDNSFields(val optionCode: Int) {
    ClientID(65001),
    UserID(65002)
}
