package com.github.kr328.clash

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import com.github.kr328.clash.service.ClashService
import com.github.kr328.clash.stubs.PanelServer
import com.rancho.pro.R
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

// Runs the main looper until the condition holds; work on other threads goes on meanwhile.
fun idleUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15_000

    do {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    } while (!condition())
}

// The shown texts of a view tree, an empty field's hint in its place.
fun texts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    view is TextView -> listOfNotNull(view.text.ifEmpty { view.hint }?.toString()?.takeIf { it.isNotEmpty() })
    else -> emptyList()
}

fun texts(activity: Activity) = texts(activity.window.decorView)

// Creates the activity that this one started last, as the system would.
fun Activity.follow(): Activity {
    idleUntil { shadowOf(this).peekNextStartedActivity() != null }
    val intent = shadowOf(this).nextStartedActivity

    return Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()
}

// Signs in on the login screen as a paid account of the stand-in panel; returns the login screen.
fun signIn(email: String = "paid@localhost", password: String = "secret"): Activity {
    PanelServer.start()
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    ShadowVpnService.setPrepareResult(null)
    PanelServer.accounts["paid@localhost"] = PanelServer.Account("secret").apply {
        planId = 1
        planName = "Pro"
        transferEnable = 10737418240
        upload = 1073741824
        download = 2147483648
    }

    val login = Robolectric.buildActivity(RanchoLoginActivity::class.java).setup().get()

    login.findViewById<EditText>(R.id.rancho_email).setText(email)
    login.findViewById<EditText>(R.id.rancho_password).setText(password)
    login.findViewById<View>(R.id.rancho_login).performClick()
    idleUntil { login.isFinishing || login.findViewById<View>(R.id.rancho_login).isEnabled }

    return login
}

fun Activity.click(id: Int) = findViewById<View>(id).performClick()

// Creates and starts the service that was started last, as the system would.
fun runClashService(): ServiceController<ClashService> {
    idleUntil { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null }
    val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService

    return Robolectric.buildService(ClashService::class.java, intent).create().startCommand(0, 1)
}
