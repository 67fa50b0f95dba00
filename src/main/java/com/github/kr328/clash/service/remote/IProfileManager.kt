/*
 * The profile operations that withProfile exposes as its block's receiver. ProfileManager
 * implements them over the "profiles" preferences and config files.
 */
package com.github.kr328.clash.service.remote

import com.github.kr328.clash.service.model.Profile
import java.util.UUID

interface IProfileManager {
    fun create(type: Profile.Type, name: String): UUID
    fun patch(uuid: UUID, name: String, source: String, interval: Long, userAgent: String?)
    fun commit(uuid: UUID, callback: ((String) -> Unit)?)
    fun queryByUUID(uuid: UUID): Profile?
    fun queryAll(): List<Profile>
    fun queryActive(): Profile?
    fun setActive(profile: Profile)
    fun delete(uuid: UUID)
}
