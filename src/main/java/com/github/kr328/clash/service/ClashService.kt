/*
 * onStartCommand always enters the foreground first. On the first start only, it builds the VPN
 * interface and starts the engine with the saved config. Later starts while tun is set do nothing
 * more. onDestroy stops the engine, closes the interface and announces the stop. Each broadcast is
 * limited to this package, for Remote.broadcasts.
 */
package com.github.kr328.clash.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.github.kr328.clash.common.constants.Intents
import com.github.kr328.clash.core.bridge.Bridge
import com.rancho.pro.R
import java.net.InetAddress

// Runs the engine with the active, imported profile over the VPN interface, in the foreground.
class ClashService : VpnService() {
    /**
     * Set once the interface is established; a non-null value marks the engine as started.
     */
    private var tun: ParcelFileDescriptor? = null

    override fun onCreate() {
        super.onCreate()

        // The channel must exist before startForeground posts on it; creating it again on a later
        // onCreate is harmless.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("clash", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW),
        )
        broadcast(Intents.ACTION_SERVICE_RECREATED)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs before any check because a service started with startForegroundService must enter
        // the foreground promptly, even if it then stops itself.
        startForeground(
            1,
            Notification.Builder(this, "clash")
                .setSmallIcon(R.drawable.ic_toggle_on)
                .setContentTitle(getString(R.string.clash_running))
                .build(),
        )

        if (tun == null) {
            val manager = ProfileManager(this)
            val profile = manager.queryActive()?.takeIf { it.imported }

            // Stops when there is no active profile or it has never been imported, so there is no
            // config to run.
            if (profile == null) {
                stopSelf()
                return START_NOT_STICKY
            }

            // A /30 address plus a default route send all IPv4 traffic into the interface.
            tun = Builder()
                .setSession(profile.name)
                .addAddress(InetAddress.getByName("172.19.0.1"), 30)
                .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                .establish()
            // establish can return null, for example without VPN consent; the engine then receives
            // -1 as its descriptor.
            Bridge.start(manager.configFile(profile.uuid).readText(), tun?.fd ?: -1)

            broadcast(Intents.ACTION_CLASH_STARTED)
            broadcast(Intents.ACTION_PROFILE_LOADED)
        }

        // START_STICKY lets the system recreate the service after it is killed, and onCreate then
        // sends the service-recreated broadcast.
        return START_STICKY
    }

    override fun onDestroy() {
        Bridge.stop()
        tun?.close()
        broadcast(Intents.ACTION_CLASH_STOPPED)

        super.onDestroy()
    }

    private fun broadcast(action: String) {
        sendBroadcast(Intent(action).setPackage(packageName))
    }
}
