package com.github.kr328.clash

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.github.kr328.clash.common.constants.Intents
import com.github.kr328.clash.remote.Remote
import com.github.kr328.clash.service.ProfileManager
import com.github.kr328.clash.util.startClashService
import com.github.kr328.clash.util.stopClashService

// Carries out the launcher shortcuts' actions without a screen of its own.
class ExternalControlActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val running = Remote.broadcasts.clashRunning

        when (intent.action) {
            Intents.ACTION_TOGGLE_CLASH -> if (running) stopClashService() else startClash()
            Intents.ACTION_START_CLASH -> if (!running) startClash()
            Intents.ACTION_STOP_CLASH -> stopClashService()
        }

        finish()
    }

    // Without an imported active profile, or with VPN consent still needed, the main screen opens
    // instead.
    private fun startClash() {
        if (ProfileManager(this).queryActive()?.imported != true || startClashService() != null) {
            startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
