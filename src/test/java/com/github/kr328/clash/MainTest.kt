package com.github.kr328.clash

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ShortcutManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.github.kr328.clash.remote.Remote
import com.github.kr328.clash.service.ClashService
import com.github.kr328.clash.service.ProfileManager
import com.github.kr328.clash.stubs.PanelServer
import com.google.android.material.R as MaterialR
import com.rancho.pro.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class MainTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun opensWithNoProfileAndAsksForNotifications() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // No profile exists yet, so the status settles on the stopped text and the profile line
        // below stays empty.
        idleUntil { "已停止" in texts(main) }
        assertEquals("", main.findViewById<TextView>(R.id.profile).text.toString())
        // Robolectric records the permission request instead of showing a prompt, so the request
        // itself is what gets checked.
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(main).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun toggleWithoutProfileOffersForcedLogin() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        main.click(R.id.status)
        idleUntil { "未选择配置" in texts(main) }
        // The snackbar action starts the login screen, and the extra is what forces it to show
        // even though a login screen already ran.
        main.click(MaterialR.id.snackbar_action)
        assertTrue(shadowOf(main).nextStartedActivity.getBooleanExtra("rancho_force_login", false))
    }

    @Test
    fun toggleAsksConsentThenStartsAndStops() {
        val main = signIn().follow()

        // A non-null prepare result means consent is still needed, so the toggle must launch that
        // intent for a result instead of starting the service.
        ShadowVpnService.setPrepareResult(Intent("consent"))
        main.click(R.id.status)
        idleUntil { shadowOf(main).peekNextStartedActivityForResult()?.intent?.action == "consent" }
        // The result is cleared before answering, so any prepare call made after the consent
        // result already sees consent given.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(main).receiveResult(Intent("consent"), Activity.RESULT_OK, null)

        // ClashService is only built here, from the intent the app started; until then nothing
        // reaches the running state.
        val service = runClashService()
        idleUntil { "运行中" in texts(main) }
        assertTrue("模式：rule" in texts(main) && main.findViewById<View>(R.id.providers).isShown)

        main.click(R.id.status)
        idleUntil { shadowOf(app).nextStoppedService?.component?.className == ClashService::class.java.name }
        // stopService is only recorded by the shadow, so the service is destroyed by hand for the
        // stopped state to come back.
        service.destroy()
        idleUntil { "已停止" in texts(main) && !Remote.broadcasts.clashRunning }
    }

    @Test
    fun shortcutsStartAndStopThroughExternalControl() {
        signIn().follow()

        val shortcuts = app.getSystemService(ShortcutManager::class.java).dynamicShortcuts.associate { it.id to it.intent }
        assertEquals(setOf("toggle_clash", "start_clash", "stop_clash"), shortcuts.keys)

        Robolectric.buildActivity(ExternalControlActivity::class.java, shortcuts["start_clash"]).create()
        val service = runClashService()
        idleUntil { Remote.broadcasts.clashRunning }

        // The service stays alive across both launches, so the toggle shortcut still sees a
        // running engine and stops it just as stop_clash does; each loop pass takes one recorded
        // stop.
        for (id in listOf("toggle_clash", "stop_clash")) {
            Robolectric.buildActivity(ExternalControlActivity::class.java, shortcuts[id]).create()
            assertEquals(ClashService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        }
        service.destroy()
        idleUntil { !Remote.broadcasts.clashRunning }
    }

    @Test
    fun refreshShowsNewNumbersOrSendsToLogin() {
        val main = signIn().follow()

        // Remaining is transferEnable minus upload minus download: 10737418240 - 1073741824 -
        // 5368709120 = 4294967296 bytes, shown as 4.00 GB; expiredAt is left at 0, which shows as
        // the never-expires text.
        PanelServer.accounts.getValue("paid@localhost").download = 5368709120
        main.click(R.id.refresh)
        idleUntil { "Rancho · Pro\n剩余流量 4.00 GB · 到期时间 永不过期" in texts(main) }

        // Dropping the stored authorization leaves refresh without a login, so it reports that and
        // sends the user back to a forced login.
        main.getSharedPreferences("rancho_account", 0).edit().remove("authorization").commit()
        main.click(R.id.refresh)
        idleUntil { "登录状态缺失，请重新登录" in texts(main) }
        assertTrue(shadowOf(main).nextStartedActivity.getBooleanExtra("rancho_force_login", false))
    }

    @Test
    fun logoutCancelledKeepsAndConfirmedClears() {
        val main = signIn().follow()
        // The profile made by the sign-in is remembered so its removal can be checked after
        // logout.
        val uuid = ProfileManager(app).queryActive()!!.uuid

        main.click(R.id.logout)
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Idling once gives a cancel the chance to act wrongly before the screen is checked.
        idleUntil { true }
        assertFalse(main.isFinishing)

        main.click(R.id.logout)
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { main.isFinishing }
        // Confirming removes the profile, empties the account preferences and reopens the login
        // screen.
        assertNull(ProfileManager(app).queryByUUID(uuid))
        assertTrue(main.getSharedPreferences("rancho_account", 0).all.isEmpty())
        assertEquals(RanchoLoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
