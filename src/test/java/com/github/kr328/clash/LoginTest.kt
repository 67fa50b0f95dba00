/*
 * Robolectric tests of RanchoLoginActivity, driven through the signIn, follow, idleUntil and texts
 * helpers. They check the status line's messages for bad input and for panel refusals. They check
 * that a successful sign-in shows the plan on the main screen and stores the panel address. They
 * also check that a later launch skips to MainActivity unless the force-login extra is set.
 */
package com.github.kr328.clash

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import com.rancho.pro.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Test
    fun formRefusesEmailWithoutAtAndBlankPassword() {
        // An email with no @ and a whitespace-only password each produce their own status message.
        assertEquals("请输入有效的邮箱", status(signIn("paid.localhost", "secret")))
        assertEquals("请输入密码", status(signIn("paid@localhost", "  ")))
    }

    @Test
    fun signInShowsPlanOnMainScreen() {
        val main = signIn().follow()

        // Waits until the main screen shows the plan line with remaining traffic and expiry.
        idleUntil { "Rancho · Pro\n剩余流量 7.00 GB · 到期时间 永不过期" in texts(main) }
        // The panel came from the encrypted remote config, not the last-resort address.
        assertEquals("https://localhost:8443/panel", main.getSharedPreferences("rancho_account", 0).getString("last_panel", null))
    }

    @Test
    fun panelRefusalsShowOnStatusLine() {
        // A wrong password and an account without a subscription each produce a distinct message.
        assertEquals("邮箱或密码错误", status(signIn("paid@localhost", "wrong")))
        assertEquals("账户无有效订阅套餐", status(signIn("demo@localhost", "demo")))
    }

    @Test
    fun skipsToMainScreenOnlyWithoutForcedLogin() {
        // Takes the first sign-in's started activity off the queue, so the later check sees only
        // what the second launch started.
        shadowOf(signIn()).nextStartedActivity

        // With a saved session and no extra, the login screen finishes itself and opens
        // MainActivity.
        val again = Robolectric.buildActivity(RanchoLoginActivity::class.java).setup().get()
        idleUntil { again.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)

        val forced = Robolectric.buildActivity(
            RanchoLoginActivity::class.java,
            Intent().putExtra("rancho_force_login", true),
        ).setup().get()
        idleUntil { true }
        // With rancho_force_login set, the login screen stays open and starts nothing.
        assertTrue(!forced.isFinishing && shadowOf(forced).nextStartedActivity == null)
    }

    /**
     * Reads the status line's text from the given login activity.
     */
    private fun status(login: Activity) = login.findViewById<TextView>(R.id.rancho_status).text.toString()
}
