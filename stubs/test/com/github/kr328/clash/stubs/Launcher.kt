/*
 * Stand-in for the device launcher, with Robolectric as the host: starts the stand-in panel,
 * launches the launcher entry and prints the texts of the screen it shows. With
 * -Dlogin=email:password it also signs in and prints the screen that follows. README's start
 * command runs it; the test run leaves it out.
 */
package com.github.kr328.clash.stubs

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import com.github.kr328.clash.follow
import com.github.kr328.clash.idleUntil
import com.github.kr328.clash.texts
import com.rancho.pro.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun launch() {
        PanelServer.start()

        val app = RuntimeEnvironment.getApplication()
        val entry = app.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName), 0,
        ).single().activityInfo
        val activity = Robolectric.buildActivity(Class.forName(entry.targetActivity ?: entry.name).asSubclass(Activity::class.java)).setup().get()

        idleUntil { true }
        println("screen: ${texts(activity)}")

        val (email, password) = System.getProperty("login")?.split(":", limit = 2) ?: return

        activity.findViewById<EditText>(R.id.rancho_email).setText(email)
        activity.findViewById<EditText>(R.id.rancho_password).setText(password)
        activity.findViewById<View>(R.id.rancho_login).performClick()
        idleUntil { activity.isFinishing || activity.findViewById<View>(R.id.rancho_login).isEnabled }

        val next = if (activity.isFinishing) activity.follow().also { idleUntil { true }; Thread.sleep(500); idleUntil { true } } else activity

        println("screen: ${texts(next)}")
    }
}
