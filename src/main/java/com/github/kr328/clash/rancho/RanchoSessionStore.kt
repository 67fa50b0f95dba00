/*
 * Holds one session at a time. save overwrites every key in a single commit, and profileUuid reads
 * back the id stored with it.
 */
package com.github.kr328.clash.rancho

import android.content.Context
import java.util.UUID

// The signed-in account and the profile bound to it, in the "rancho_account" preferences.
class RanchoSessionStore(context: Context) {
    /**
     * The !! makes a null preferences object fail as soon as the store is constructed.
     */
    val preferences = context.getSharedPreferences("rancho_account", Context.MODE_PRIVATE)!!

    /**
     * Null when nothing has been saved or when the stored text isn't a valid UUID.
     */
    val profileUuid: UUID?
        get() = preferences.getString("profile_uuid", null)
            ?.let { runCatching { UUID.fromString(it) }.getOrNull() }

    /**
     * The caller passes the profile's uuid alongside the subscription, so the account and its
     * profile are saved together.
     */
    fun save(subscription: RanchoSubscription, profileUuid: UUID) {
        preferences.edit()
            .putString("panel_url", subscription.panelUrl)
            .putString("authorization", subscription.authorization)
            .putString("email", subscription.email)
            .putString("profile_uuid", profileUuid.toString())
            .putBoolean("has_subscription_info", true)
            .putString("plan_name", subscription.planName)
            .also { editor ->
                subscription.transferLimitBytes?.let { editor.putLong("transfer_limit", it) } ?: editor.remove("transfer_limit")
            }
            .putLong("upload_used", subscription.uploadUsedBytes)
            .putLong("download_used", subscription.downloadUsedBytes)
            .putLong("expires_at", subscription.expiresAtEpochSeconds ?: 0L)
            .commit()
    }
}
