/*
 * Helpers for starting and stopping ClashService and for running engine or profile calls off the
 * main thread. withClash and withProfile switch to the IO dispatcher and run the block with
 * Bridge, or with a new ProfileManager on the application context, as its receiver.
 */
package com.github.kr328.clash.util

import android.content.Context
import android.content.Intent
import android.net.VpnService
import com.github.kr328.clash.common.Global
import com.github.kr328.clash.core.bridge.Bridge
import com.github.kr328.clash.service.ClashService
import com.github.kr328.clash.service.ProfileManager
import com.github.kr328.clash.service.remote.IProfileManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Returns the VPN consent intent when Android asks for one; otherwise starts the service.
fun Context.startClashService(): Intent? {
    // A non-null result means VPN consent is still needed, and in that case the service is not
    // started.
    VpnService.prepare(this)?.let { return it }

    startForegroundService(Intent(this, ClashService::class.java))

    return null
}

fun Context.stopClashService() {
    stopService(Intent(this, ClashService::class.java))
}

suspend fun <T> withClash(block: suspend Bridge.() -> T): T =
    withContext(Dispatchers.IO) { Bridge.block() }

suspend fun <T> withProfile(block: suspend IProfileManager.() -> T): T =
    withContext(Dispatchers.IO) { ProfileManager(Global.application).block() }
