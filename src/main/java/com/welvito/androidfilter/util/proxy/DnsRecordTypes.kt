package com.welvito.androidfilter.util.proxy

/**
 * DNS record types the handles treat specially, with their type numbers.
 */
enum class DnsRecordTypes(val value: Int) {
    SVCB(64)
}
