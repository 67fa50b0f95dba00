/*
 * Drives the main screen by setting up the design, refreshing it from the service and profile
 * stores, and then looping over UI requests, service events and a one-second ticker. fetch is the
 * single refresh path: events, the ticker, and a successful subscription refresh all call it. The
 * subscription account data read from the "rancho_account" preferences is shown only when it
 * belongs to the active profile. onCreate asks for the notification permission and publishes
 * launcher shortcuts. The refresh and logout actions update the shared session store, and then
 * either re-fetch or send the user back to login.
 */
package com.github.kr328.clash

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat

import com.github.kr328.clash.common.constants.Intents
import com.github.kr328.clash.common.util.intent
import com.github.kr328.clash.common.util.ticker
import com.github.kr328.clash.design.MainDesign
import com.github.kr328.clash.design.ui.ToastDuration
import com.github.kr328.clash.rancho.RanchoApiClient
import com.github.kr328.clash.rancho.RanchoApiException
import com.github.kr328.clash.rancho.RanchoProfileImporter
import com.github.kr328.clash.rancho.RanchoSessionStore
import com.github.kr328.clash.remote.Remote
import com.github.kr328.clash.util.startClashService
import com.github.kr328.clash.util.stopClashService
import com.github.kr328.clash.util.withClash
import com.github.kr328.clash.util.withProfile
import com.rancho.pro.R

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext

class MainActivity : BaseActivity<MainDesign>() {
    override suspend fun main() {
        val design = MainDesign(this)

        setContentDesign(design)

        fetch(design)

        // Ticks every 1000 ms; it is only read below while the service is running.
        val ticker = ticker(TimeUnit.SECONDS.toMillis(1))

        // Each pass waits for whichever of the three sources is ready first, so the handling below
        // runs one at a time on this coroutine.
        while (isActive) {
            select<Unit> {
                events.onReceive {
                    when (it) {
                        Event.ProfileLoaded, Event.ClashStop, Event.ClashStart,
                        Event.ServiceRecreated, Event.ProfileChanged -> fetch(design)
                        else -> Unit
                    }
                }
                design.requests.onReceive {
                    when (it) {
                        MainDesign.Request.ToggleStatus -> {
                            if (Remote.broadcasts.clashRunning) {
                                stopClashService()
                            } else {
                                startClash(design)
                            }
                        }
                        MainDesign.Request.OpenProxy -> {
                            startActivity(ProxyActivity::class.intent)
                        }
                        MainDesign.Request.OpenProviders -> {
                            startActivity(ProvidersActivity::class.intent)
                        }
                        MainDesign.Request.OpenLogs -> {
                            // Opens the live log viewer while the logcat service runs, and
                            // otherwise the saved-logs list.
                            if (LogcatService.running) {
                                startActivity(LogcatActivity::class.intent)
                            } else {
                                startActivity(LogsActivity::class.intent)
                            }
                        }
                        MainDesign.Request.OpenSettings -> {
                            startActivity(SettingsActivity::class.intent)
                        }
                        MainDesign.Request.RefreshRanchoProfile -> {
                            refreshRanchoProfile(design)
                        }
                        MainDesign.Request.LogoutRancho -> {
                            logoutRancho(design)
                        }
                    }
                }
                // The ticker clause is only added while the service runs, so the periodic refresh
                // stops when it is off. The flag is checked again on every loop pass.
                if (Remote.broadcasts.clashRunning) {
                    ticker.onReceive {
                        fetch(design)
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The runtime notification permission only exists from API 33. The result callback is
        // empty, so a denial changes nothing here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val requestPermissionLauncher =
                registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.POST_NOTIFICATIONS,
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissionLauncher.launch(
                    Manifest.permission.POST_NOTIFICATIONS
                )
            }
        }

        // When the icon is hidden, the shortcuts are not published at all. Each of the three
        // routes its action to ExternalControlActivity as a new task that is kept out of recents.
        if (!uiStore.hideAppIcon) {
            val shortcutToggle = ShortcutInfoCompat.Builder(this, "toggle_clash")
                .setShortLabel(getString(R.string.shortcut_toggle_short))
                .setLongLabel(getString(R.string.shortcut_toggle_long))
                .setIcon(IconCompat.createWithResource(resources, packageName, R.drawable.ic_toggle_all))
                .setIntents(
                    arrayOf(
                        Intent(Intents.ACTION_TOGGLE_CLASH)
                            .setClassName(this, ExternalControlActivity::class.java.name)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or Intent.FLAG_ACTIVITY_NO_ANIMATION),
                    ),
                )
                .setRank(0)
                .build()
            val shortcutOn = ShortcutInfoCompat.Builder(this, "start_clash")
                .setShortLabel(getString(R.string.shortcut_start_short))
                .setLongLabel(getString(R.string.shortcut_start_long))
                .setIcon(IconCompat.createWithResource(resources, packageName, R.drawable.ic_toggle_on))
                .setIntents(
                    arrayOf(
                        Intent(Intents.ACTION_START_CLASH)
                            .setClassName(this, ExternalControlActivity::class.java.name)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or Intent.FLAG_ACTIVITY_NO_ANIMATION),
                    ),
                )
                .setRank(1)
                .build()
            val shortcutOff = ShortcutInfoCompat.Builder(this, "stop_clash")
                .setShortLabel(getString(R.string.shortcut_stop_short))
                .setLongLabel(getString(R.string.shortcut_stop_long))
                .setIcon(IconCompat.createWithResource(resources, packageName, R.drawable.ic_toggle_off))
                .setIntents(
                    arrayOf(
                        Intent(Intents.ACTION_STOP_CLASH)
                            .setClassName(this, ExternalControlActivity::class.java.name)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or Intent.FLAG_ACTIVITY_NO_ANIMATION),
                    ),
                )
                .setRank(2)
                .build()

            // Replaces the whole set of dynamic shortcuts, so calling this again on every onCreate
            // does not add duplicates. Ranks 0–2 fix their order.
            ShortcutManagerCompat.setDynamicShortcuts(this, listOf(shortcutToggle, shortcutOn, shortcutOff))
        }
    }

    suspend fun fetch(design: MainDesign) {
        // The running flag is read before the queries, so the status can show even if the profile
        // part below finds no active profile.
        val running = Remote.broadcasts.clashRunning

        design.setClashRunning(running)

        val state = withClash { queryTunnelState() }
        val providers = withClash { queryProviders() }

        design.setMode(state.mode)
        design.setHasProviders(providers.isNotEmpty())

        withProfile {
            val profile = queryActive()
            val context = this@MainActivity.applicationContext
            val preferences = this@MainActivity.getSharedPreferences("rancho_account", MODE_PRIVATE)

            // With no active profile, the name is set to null.
            val profileText = profile?.let { active ->
                val boundUuid = preferences.getString("profile_uuid", null)
                    ?.let { runCatching { UUID.fromString(it) }.getOrNull() }

                // A stored UUID that fails to parse becomes null and counts as a mismatch. The
                // plain profile name is then shown instead of account details.
                if (active.uuid != boundUuid || !preferences.getBoolean("has_subscription_info", false)) {
                    active.name
                } else {
                    // Falls back to the profile name when plan_name is missing or blank.
                    val title = preferences.getString("plan_name", null)
                        ?.takeIf { it.isNotBlank() }
                        ?.let { context.getString(R.string.rancho_profile_with_plan, it) }
                        ?: active.name

                    val details = buildList {
                        // The traffic line only appears when a limit was stored, even if it is 0.
                        // Negative counters and limits are clamped to 0.
                        if (preferences.contains("transfer_limit")) {
                            val transferLimit = preferences.getLong("transfer_limit", 0L)
                            val uploadUsed = preferences.getLong("upload_used", 0L).coerceAtLeast(0)
                            val downloadUsed = preferences.getLong("download_used", 0L).coerceAtLeast(0)
                            // Saturating sum so huge counters cannot overflow
                            val used = if (Long.MAX_VALUE - uploadUsed >= downloadUsed) uploadUsed + downloadUsed else Long.MAX_VALUE
                            // Example: a limit of 10737418240 with upload 1073741824 and download
                            // 2147483648 leaves 7516192768 bytes, shown as "7.00 GB". Usage above
                            // the limit shows 0.00 GB.
                            val remaining = (transferLimit.coerceAtLeast(0) - used)
                                .coerceAtLeast(0)
                            val remainingGb = remaining / 1024.0 / 1024.0 / 1024.0
                            add(context.getString(R.string.rancho_remaining_traffic, String.format(Locale.getDefault(), "%.2f GB", remainingGb)))
                        }

                        val expiresAt = preferences.getLong("expires_at", 0L)
                        // The expiry line is always added, so details is never empty here.
                        add(context.getString(R.string.rancho_expiration_time, ranchoExpirationText(context, expiresAt)))
                    }.takeIf { it.isNotEmpty() }?.joinToString(" · ")

                    // The title goes on the first line and the " · "-joined details on the second.
                    listOfNotNull(title, details).joinToString("\n").takeIf { it.isNotBlank() }
                }
            }

            design.setProfileName(profileText)
        }
    }

    private fun ranchoExpirationText(context: Context, expiresAt: Long): String {
        // Zero, a missing value or a negative timestamp all mean "never expires".
        if (expiresAt <= 0L) {
            return context.getString(R.string.rancho_never_expires)
        }

        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        // expires_at is taken as Unix seconds. For example, 1000 becomes 1000000 ms and is
        // formatted in the device's default time zone.
        return formatter.format(Date(expiresAt * 1000))
    }

    private suspend fun startClash(design: MainDesign) {
        val active = withProfile { queryActive() }

        // A profile that exists but was never imported also blocks starting. The toast action
        // opens the login screen in forced mode, not the profile list.
        if (active == null || !active.imported) {
            design.showToast(R.string.no_profile_selected, ToastDuration.Long) {
                setAction(R.string.profiles) {
                    startActivity(
                        Intent(this@MainActivity, RanchoLoginActivity::class.java)
                            .putExtra("rancho_force_login", true),
                    )
                }
            }

            return
        }

        // A non-null return is an intent that must be shown first, for VPN consent. The service is
        // started again only if the user accepts. A cancel does nothing.
        val vpnRequest = startClashService()

        try {
            if (vpnRequest != null) {
                val result = startActivityForResult(
                    ActivityResultContracts.StartActivityForResult(),
                    vpnRequest,
                )

                if (result.resultCode == RESULT_OK) {
                    startClashService()
                }
            }
        } catch (e: Exception) {
            this.design?.showToast(R.string.unable_to_start_vpn, ToastDuration.Long)
        }
    }

    /**
     * Needs a stored panel URL, authorization and bound profile UUID. If any is missing, the user
     * is sent to a forced login.
     */
    private suspend fun refreshRanchoProfile(design: MainDesign) {
        val ranchoSessionStore = RanchoSessionStore(this)
        val activeProfileUuid = ranchoSessionStore.profileUuid
        val sharedPreferences = ranchoSessionStore.preferences
        val panelUrl = sharedPreferences.getString("panel_url", "").orEmpty()
        val authorization = sharedPreferences.getString("authorization", "").orEmpty()

        if (panelUrl.isBlank() || authorization.isBlank() || activeProfileUuid == null) {
            design.showToast(getString(R.string.rancho_session_missing))
            startActivity(
                Intent(this, RanchoLoginActivity::class.java)
                    .putExtra("rancho_force_login", true),
            )
            return
        }

        design.showToast(getString(R.string.rancho_refreshing))

        try {
            val apiClient = RanchoApiClient(applicationContext)
            val refreshOutcome = apiClient.refreshSubscription(
                panelUrl,
                authorization,
                sharedPreferences.getString("email", "").orEmpty(),
            )

            // Imports the refreshed subscription into the currently bound profile. The UUID it
            // returns is what gets saved as the new binding.
            val profileUuid = RanchoProfileImporter.import(refreshOutcome, this, activeProfileUuid)

            // Saving happens before fetch, so the refreshed screen reads the new plan, traffic and
            // expiry values.
            ranchoSessionStore.save(refreshOutcome, profileUuid)
            fetch(design)
            design.showToast(getString(R.string.rancho_refresh_success))
        } catch (e: Exception) {
            // Only API errors show their own message. Any other failure shows the generic
            // refresh-failed text.
            val message = (e as? RanchoApiException)?.message ?: getString(R.string.rancho_refresh_failed)
            design.showToast(message)
        }
    }

    private suspend fun logoutRancho(design: MainDesign) {
        // Cancelling the dialog leaves the session, profile and service untouched.
        val confirmed = design.confirmLogout()

        if (!confirmed) {
            return
        }

        val ranchoSessionStore = RanchoSessionStore(this)
        val activeProfileUuid = ranchoSessionStore.profileUuid

        // Stops the running service and waits 300 ms before the bound profile is deleted below.
        if (Remote.broadcasts.clashRunning) {
            stopClashService()
            delay(300)
        }

        if (activeProfileUuid != null) {
            // Failures while deleting the profile are swallowed so that logout still goes on.
            runCatching {
                withProfile {
                    delete(activeProfileUuid)
                }
            }
        }

        // commit writes the cleared session synchronously before the login screen starts.
        ranchoSessionStore.preferences.edit().clear().commit()

        // Starts login as a fresh task, which clears this back stack, and then finishes this
        // activity.
        withContext(Dispatchers.Main) {
            startActivity(
                Intent(
                    this@MainActivity,
                    RanchoLoginActivity::class.java,
                )
                    .putExtra("rancho_force_login", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
            )
            finish()
        }
    }
}
