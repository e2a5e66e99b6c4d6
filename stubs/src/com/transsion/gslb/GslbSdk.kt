/*
 * Stand-in for the maker's domain-resolution service (GSLB), which can't be had here: the url
 * comes back as it was given.
 */
package com.transsion.gslb

object GslbSdk {
    @Suppress("UNUSED_PARAMETER")
    fun getDomain(url: String, isAsync: Boolean): String = url
}
