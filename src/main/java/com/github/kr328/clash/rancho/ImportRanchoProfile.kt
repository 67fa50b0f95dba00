/*
 * Imports a subscription as a URL profile through IProfileManager, makes it active and returns its
 * UUID. It reuses the profile with preferredUuid, or else the first URL profile whose name starts
 * with "Rancho", or else it creates one. It then patches in the name and URL, commits, re-reads
 * the profile and activates it.
 */
package com.github.kr328.clash.rancho

import androidx.appcompat.app.AppCompatActivity
import com.github.kr328.clash.service.model.Profile
import com.github.kr328.clash.service.remote.IProfileManager
import com.rancho.pro.R
import java.util.UUID
import kotlinx.coroutines.delay

suspend fun IProfileManager.importRanchoProfile(
    subscription: RanchoSubscription,
    context: AppCompatActivity,
    preferredUuid: UUID?
): UUID {
    // A missing or blank plan name falls back to the plain profile name.
    val importedName = subscription.planName?.takeIf(String::isNotBlank)?.let { plan ->
        context.getString(R.string.rancho_profile_with_plan, plan)
    } ?: context.getString(R.string.rancho_profile_name)

    val existingProfile = preferredUuid?.let { queryByUUID(it) }
        ?: queryAll().firstOrNull { profile ->
            profile.type == Profile.Type.Url && profile.name.startsWith("Rancho")
        }

    val uuid = existingProfile?.uuid ?: create(Profile.Type.Url, importedName)

    patch(uuid, importedName, subscription.subscriptionUrl, 0, null)

    // Up to two commit attempts, with a pause after the first failure
    var lastError: Exception? = null
    for (attempt in 0 until 2) {
        try {
            commit(uuid, null)
            // Clearing the error after a success keeps the check below from throwing.
            lastError = null
            break
        } catch (exception: Exception) {
            lastError = exception
            if (attempt == 0) {
                delay(1500)
            }
        }
    }

    // Only the second failure's exception is rethrown.
    lastError?.let { throw it }

    val importedProfile = queryByUUID(uuid)
        ?: error(context.getString(R.string.rancho_profile_import_failed))
    setActive(importedProfile)
    return uuid
}
