/*
 * Remote holds the single Broadcasts receiver for the process. MainApplication registers it for
 * the five mapped actions. onReceive turns each action into an Event, updates clashRunning on
 * start and stop, and offers the event to every observer channel. BaseActivity adds its channel to
 * the observers in onCreate and removes it in onDestroy.
 */
package com.github.kr328.clash.remote

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.github.kr328.clash.BaseActivity.Event
import com.github.kr328.clash.common.constants.Intents
import kotlinx.coroutines.channels.SendChannel

object Remote {
    val broadcasts = Broadcasts()
}

// Keeps clashRunning from the service's broadcasts and hands each one on to every open activity.
class Broadcasts : BroadcastReceiver() {
    private val events = mapOf(
        Intents.ACTION_SERVICE_RECREATED to Event.ServiceRecreated,
        Intents.ACTION_CLASH_STARTED to Event.ClashStart,
        Intents.ACTION_CLASH_STOPPED to Event.ClashStop,
        Intents.ACTION_PROFILE_LOADED to Event.ProfileLoaded,
        Intents.ACTION_PROFILE_CHANGED to Event.ProfileChanged,
    )

    /**
     * A plain set with no locking. It is changed from activity lifecycle calls and read in
     * onReceive, and all of these run on the main thread.
     */
    val observers = mutableSetOf<SendChannel<Event>>()

    /**
     * Starts false, so it reflects only the start and stop broadcasts seen since registration.
     */
    var clashRunning = false
        private set

    fun register(context: Context) {
        context.registerReceiver(this, IntentFilter().apply { events.keys.forEach(::addAction) })
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Actions not in the map are ignored.
        val event = events[intent.action] ?: return

        when (event) {
            Event.ClashStart -> clashRunning = true
            Event.ClashStop -> clashRunning = false
            else -> Unit
        }

        observers.forEach { it.trySend(event) }
    }
}
