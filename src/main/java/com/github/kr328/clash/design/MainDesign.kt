/*
 * The main screen's design. Each tappable view sends one Request into requests. The activity
 * updates the status, mode, profile name and providers row through suspend setters, each of which
 * switches to the main thread. confirmLogout shows a dialog and suspends until the user answers.
 */
package com.github.kr328.clash.design

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.rancho.pro.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class MainDesign(context: Context) : Design<MainDesign.Request>(context) {
    /**
     * One value for each tappable view, wired up in init.
     */
    enum class Request {
        ToggleStatus, OpenProxy, OpenProviders, OpenLogs, OpenSettings, RefreshRanchoProfile, LogoutRancho
    }

    override val root: View = LayoutInflater.from(context).inflate(R.layout.design_main, null)

    private val status: TextView = root.findViewById(R.id.status)
    private val mode: TextView = root.findViewById(R.id.mode)
    private val profile: TextView = root.findViewById(R.id.profile)
    private val providers: View = root.findViewById(R.id.providers)

    init {
        // Maps view ids to requests; the status text also serves as the on/off toggle.
        mapOf(
            R.id.status to Request.ToggleStatus,
            R.id.proxy to Request.OpenProxy,
            R.id.providers to Request.OpenProviders,
            R.id.logs to Request.OpenLogs,
            R.id.settings to Request.OpenSettings,
            R.id.refresh to Request.RefreshRanchoProfile,
            R.id.logout to Request.LogoutRancho,
        ).forEach { (id, request) ->
            root.findViewById<View>(id).setOnClickListener { requests.trySend(request) }
        }
    }

    suspend fun setClashRunning(running: Boolean) = withContext(Dispatchers.Main) {
        status.setText(if (running) R.string.running else R.string.stopped)
    }

    suspend fun setMode(mode: String) = withContext(Dispatchers.Main) {
        // this@MainDesign is needed because the parameter named mode hides the field.
        this@MainDesign.mode.text = context.getString(R.string.mode, mode)
    }

    suspend fun setHasProviders(has: Boolean) = withContext(Dispatchers.Main) {
        // GONE rather than INVISIBLE, so the hidden row takes no space.
        providers.visibility = if (has) View.VISIBLE else View.GONE
    }

    suspend fun setProfileName(name: String?) = withContext(Dispatchers.Main) {
        // A null name clears the text.
        profile.text = name.orEmpty()
    }

    /**
     * Resolves true for the logout button, and false for cancel or when the dialog is dismissed by
     * back or an outside touch. Each path closes the dialog, so the continuation resumes once.
     */
    suspend fun confirmLogout(): Boolean = withContext(Dispatchers.Main) {
        suspendCoroutine { continuation ->
            AlertDialog.Builder(context)
                .setMessage(R.string.logout_confirm)
                .setPositiveButton(R.string.logout) { _, _ -> continuation.resume(true) }
                .setNegativeButton(android.R.string.cancel) { _, _ -> continuation.resume(false) }
                .setOnCancelListener { continuation.resume(false) }
                .show()
        }
    }
}
