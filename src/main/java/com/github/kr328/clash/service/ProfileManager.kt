/*
 * Each record is a JSON object keyed by its uuid string. It holds name, type, source, an optional
 * interval and user_agent, and an imported flag. The key "active" holds the active profile's uuid.
 * create and patch only write records, commit fetches and stores the config, and the queries
 * rebuild Profile values from the records. Every write uses commit, so it finishes before the
 * change broadcast is sent.
 */
package com.github.kr328.clash.service

import android.content.Context
import android.content.Intent
import com.github.kr328.clash.common.constants.Intents
import com.github.kr328.clash.core.bridge.Bridge
import com.github.kr328.clash.service.model.Profile
import com.github.kr328.clash.service.remote.IProfileManager
import org.json.JSONObject
import java.io.File
import java.net.URL
import java.util.UUID

// Keeps each profile as a JSON record in the "profiles" preferences and its imported config as
// profiles/<uuid>.yaml; every change is announced with the profile-changed broadcast.
class ProfileManager(private val context: Context) : IProfileManager {
    private val preferences = context.getSharedPreferences("profiles", Context.MODE_PRIVATE)

    /**
     * Returns the path only; the file exists once commit has succeeded for that uuid.
     */
    fun configFile(uuid: UUID) = File(context.filesDir, "profiles/$uuid.yaml")

    /**
     * The source stays empty until patch sets one.
     */
    override fun create(type: Profile.Type, name: String): UUID {
        val uuid = UUID.randomUUID()

        write(uuid, JSONObject().put("name", name).put("type", type.name).put("source", ""))

        return uuid
    }

    override fun patch(uuid: UUID, name: String, source: String, interval: Long, userAgent: String?) {
        // record throws for an unknown uuid. putOpt with a null agent leaves any earlier
        // user_agent in place.
        write(uuid, record(uuid).put("name", name).put("source", source).put("interval", interval).putOpt("user_agent", userAgent))
    }

    // Downloads the source, lets the engine check it and only then saves it and marks the profile
    // imported; a failure throws and leaves the profile as it was.
    override fun commit(uuid: UUID, callback: ((String) -> Unit)?) {
        val record = record(uuid)
        val connection = URL(record.getString("source")).openConnection()
        // optString returns an empty string when the key is absent, so an empty or missing
        // user_agent sends no header.
        record.optString("user_agent").takeIf { it.isNotEmpty() }?.let { connection.setRequestProperty("User-Agent", it) }
        val config = connection.getInputStream().bufferedReader().use { it.readText() }

        // Bridge.parse runs before anything is written, so a config it throws on never reaches
        // disk.
        Bridge.parse(config)
        // Creates the profiles folder on the first import.
        configFile(uuid).apply { parentFile?.mkdirs() }.writeText(config)
        callback?.invoke(config)

        // The profile is marked imported only after the file is written.
        write(uuid, record.put("imported", true))
    }

    /**
     * Returns null for an unknown uuid.
     */
    override fun queryByUUID(uuid: UUID): Profile? =
        preferences.getString(uuid.toString(), null)?.let { profile(uuid, JSONObject(it)) }

    /**
     * Every key other than "active" must be a uuid string, or UUID.fromString throws.
     */
    override fun queryAll(): List<Profile> =
        preferences.all.keys.filter { it != "active" }.mapNotNull { queryByUUID(UUID.fromString(it)) }

    override fun queryActive(): Profile? =
        preferences.getString("active", null)?.let { queryByUUID(UUID.fromString(it)) }

    override fun setActive(profile: Profile) {
        preferences.edit().putString("active", profile.uuid.toString()).commit()
        changed()
    }

    override fun delete(uuid: UUID) {
        preferences.edit().remove(uuid.toString()).also {
            // Clears the active pointer in the same edit when the deleted profile was the active
            // one, so queryActive then returns null.
            if (preferences.getString("active", null) == uuid.toString()) it.remove("active")
        }.commit()
        configFile(uuid).delete()
        changed()
    }

    /**
     * Throws IllegalStateException for an unknown uuid.
     */
    private fun record(uuid: UUID) =
        JSONObject(preferences.getString(uuid.toString(), null) ?: error("no profile $uuid"))

    /**
     * imported defaults to false when the key is absent.
     */
    private fun profile(uuid: UUID, record: JSONObject) = Profile(
        uuid,
        record.getString("name"),
        Profile.Type.valueOf(record.getString("type")),
        record.getString("source"),
        record.optBoolean("imported"),
    )

    private fun write(uuid: UUID, record: JSONObject) {
        preferences.edit().putString(uuid.toString(), record.toString()).commit()
        changed()
    }

    /**
     * Limited to this package, so only the app's own receiver gets it.
     */
    private fun changed() {
        context.sendBroadcast(Intent(Intents.ACTION_PROFILE_CHANGED).setPackage(context.packageName))
    }
}
