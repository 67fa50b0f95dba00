/*
 * Shows an email and password sign-in screen that turns a successful login into an imported proxy
 * profile and then opens MainActivity. At startup, unless the intent extra "rancho_force_login" is
 * true, it skips straight to MainActivity when the stored session still matches the active
 * imported profile. submit validates the input and starts performLogin in lifecycleScope.
 * performLogin fetches the subscription on the IO dispatcher, imports it with
 * RanchoProfileImporter and saves the session to RanchoSessionStore. setLoading drives the enabled
 * state of the inputs, and that state also guards against a second submission while one is
 * running.
 */
package com.github.kr328.clash

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.github.kr328.clash.rancho.RanchoApiClient
import com.github.kr328.clash.rancho.RanchoApiException
import com.github.kr328.clash.rancho.RanchoProfileImporter
import com.github.kr328.clash.rancho.RanchoSessionStore
import com.github.kr328.clash.util.withProfile
import com.rancho.pro.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RanchoLoginActivity : AppCompatActivity() {
    private lateinit var sessionStore: RanchoSessionStore
    private lateinit var emailView: EditText
    private lateinit var passwordView: EditText
    private lateinit var loginView: Button
    private lateinit var progressView: ProgressBar
    private lateinit var statusView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the keyboard hidden when the screen opens, and resizes the layout instead of
        // covering it when the keyboard appears.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        setContentView(R.layout.activity_rancho_login)
        // On leanback (TV) devices the screen stays on and the system bars are hidden in sticky
        // immersive mode.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }

        sessionStore = RanchoSessionStore(this)
        emailView = findViewById(R.id.rancho_email)
        passwordView = findViewById(R.id.rancho_password)
        loginView = findViewById(R.id.rancho_login)
        progressView = findViewById(R.id.rancho_progress)
        statusView = findViewById(R.id.rancho_status)

        // Prefills the last stored email; orEmpty turns a null preference value into an empty
        // field.
        emailView.setText(
            sessionStore.preferences.getString(
                "email",
                "",
            ).orEmpty(),
        )
        // The password variation only takes effect when it is combined with TYPE_CLASS_TEXT, and
        // it masks the typed characters.
        passwordView.inputType =
            InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_VARIATION_PASSWORD

        // Grows the focused view by 2.5% over 120 ms and shrinks it back to normal size when focus
        // leaves; the same animation is repeated for the password field and the button.
        emailView.setOnFocusChangeListener { view, hasFocus ->
            view.animate()
                .scaleX(if (hasFocus) 1.025f else 1f)
                .scaleY(if (hasFocus) 1.025f else 1f)
                .setDuration(120)
                .start()
        }
        passwordView.setOnFocusChangeListener { view, hasFocus ->
            view.animate()
                .scaleX(if (hasFocus) 1.025f else 1f)
                .scaleY(if (hasFocus) 1.025f else 1f)
                .setDuration(120)
                .start()
        }
        loginView.setOnFocusChangeListener { view, hasFocus ->
            view.animate()
                .scaleX(if (hasFocus) 1.025f else 1f)
                .scaleY(if (hasFocus) 1.025f else 1f)
                .setDuration(120)
                .start()
        }
        loginView.setOnClickListener { submit() }
        // Submits on the IME Done action, or on the key-up of a hardware Enter key. Returning
        // false for other actions, including the Enter key-down, leaves them to default handling.
        passwordView.setOnEditorActionListener { _, actionId, event ->
            val handled =
                actionId == EditorInfo.IME_ACTION_DONE ||
                (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER &&
                    event.action == KeyEvent.ACTION_UP)
            if (handled) {
                submit()
            }
            handled
        }

        // Runs in a coroutine because the profile check suspends. The email field only takes focus
        // when the activity stays open.
        lifecycleScope.launch {
            val forceLogin = intent.getBooleanExtra("rancho_force_login", false)
            if (!forceLogin && hasImportedRanchoProfile()) {
                // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the task and drops
                // the activities above it, and finish removes this screen.
                startActivity(
                    Intent(this@RanchoLoginActivity, MainActivity::class.java)
                        .addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                                or Intent.FLAG_ACTIVITY_SINGLE_TOP,
                        ),
                )
                finish()
                return@launch
            }

            emailView.requestFocus()
        }
    }

    /**
     * Returns true only when all of these hold: a stored profile UUID exists, the stored panel_url
     * and authorization are not blank, and the active profile has that UUID and is marked
     * imported.
     */
    private suspend fun hasImportedRanchoProfile(): Boolean {
        val storedProfileUuid = sessionStore.profileUuid ?: return false
        val panelUrl = sessionStore.preferences.getString(
            "panel_url",
            "",
        ).orEmpty()
        val authorization = sessionStore.preferences.getString(
            "authorization",
            "",
        ).orEmpty()
        if (panelUrl.isBlank() || authorization.isBlank()) return false

        // Any exception from withProfile or queryActive becomes false, so startup falls back to
        // showing the login form.
        return runCatching {
            withProfile {
                val activeProfile = queryActive()
                activeProfile != null && activeProfile.uuid == storedProfileUuid && activeProfile.imported
            }
        }.getOrDefault(false)
    }

    private fun submit() {
        // The button is disabled while a login runs, so this also blocks a second submit from the
        // keyboard's Done or Enter.
        if (!loginView.isEnabled) return

        // The email is trimmed but the password is not, so spaces around the password are sent as
        // typed. The check only requires a non-blank email containing '@', so "a@" passes.
        val email = emailView.text?.toString()?.trim().orEmpty()
        val password = passwordView.text?.toString().orEmpty()
        if (email.isBlank() || email.indexOf('@') < 0) {
            // Passing false shows the error while leaving the inputs enabled for correction.
            setLoading(getString(R.string.rancho_email_required), false)
            emailView.requestFocus()
            return
        }
        if (password.isBlank()) {
            setLoading(getString(R.string.rancho_password_required), false)
            passwordView.requestFocus()
            return
        }

        lifecycleScope.launch {
            performLogin(email = email, password = password)
        }
    }

    private suspend fun performLogin(email: String, password: String) {
        setLoading(getString(R.string.rancho_connecting), true)
        // Covers failures in the network login stage.
        var errorMessageRes = R.string.rancho_login_failed
        try {
            val client = RanchoApiClient(applicationContext)
            // Only the network call runs on Dispatchers.IO; the view updates that follow run back
            // on the lifecycleScope dispatcher.
            val subscription = withContext(Dispatchers.IO) {
                client.loginAndGetSubscription(
                    email = email,
                    password = password,
                )
            }
            // Failures from here on are reported as import failures
            errorMessageRes = R.string.rancho_profile_import_failed
            statusView.text = getString(R.string.rancho_importing_nodes)
            val previousProfileUuid = sessionStore.profileUuid
            val importedProfileUuid = RanchoProfileImporter.import(
                subscription,
                this@RanchoLoginActivity,
                previousProfileUuid,
            )
            // The session is saved only after the import returns. If the import throws, the
            // previously stored UUID and values stay unchanged.
            sessionStore.save(
                subscription = subscription,
                profileUuid = importedProfileUuid,
            )
            // Clears the typed password before leaving the screen.
            passwordView.text?.clear()
            startActivity(
                Intent(this@RanchoLoginActivity, MainActivity::class.java)
                    .addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                            or Intent.FLAG_ACTIVITY_SINGLE_TOP,
                    ),
            )
            finish()
        } catch (error: Exception) {
            // A RanchoApiException with a non-null message shows that message. Any other exception
            // shows the string for the current stage; for example, an exception thrown by the
            // importer shows rancho_profile_import_failed.
            val message = (error as? RanchoApiException)?.message
                ?: getString(errorMessageRes)
            setLoading(message, false)
            loginView.requestFocus()
        }
    }

    /**
     * With loading set to true, it disables all three inputs and shows the spinner. A blank
     * message makes the status INVISIBLE rather than GONE, so its layout space stays reserved.
     */
    private fun setLoading(message: String, loading: Boolean) {
        emailView.isEnabled = !loading
        passwordView.isEnabled = !loading
        loginView.isEnabled = !loading
        progressView.visibility = if (loading) View.VISIBLE else View.GONE
        statusView.text = message
        statusView.visibility = if (message.isBlank()) View.INVISIBLE else View.VISIBLE
    }

}
