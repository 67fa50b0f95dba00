/*
 * Plain value holder for one subscription: account, URLs, plan, traffic used in bytes and optional
 * limit and expiry.
 */
package com.github.kr328.clash.rancho

data class RanchoSubscription(
    val email: String,
    val panelUrl: String,
    val authorization: String,
    val subscriptionUrl: String,
    val planName: String?,
    val transferLimitBytes: Long?,
    val uploadUsedBytes: Long,
    val downloadUsedBytes: Long,
    val expiresAtEpochSeconds: Long?,
)
