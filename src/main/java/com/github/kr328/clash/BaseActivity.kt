/*
 * Gives each screen a main-thread coroutine scope tied to its lifetime, a holder for its design
 * and a queue of broadcast events. onCreate adds events to Remote.broadcasts and then launches
 * main(). onDestroy removes the channel and cancels the scope, which ends main() and every
 * coroutine it started. startActivityForResult lets main() wait for another activity's result as
 * an ordinary suspend call.
 */
package com.github.kr328.clash

import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.app.AppCompatActivity
import com.github.kr328.clash.design.Design
import com.github.kr328.clash.remote.Remote
import com.github.kr328.clash.store.UiStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

// Runs main() on the main thread once created; events carries the app's broadcasts.
abstract class BaseActivity<D : Design<*>> : AppCompatActivity(), CoroutineScope by MainScope() {
    enum class Event {
        ServiceRecreated, ClashStart, ClashStop, ProfileLoaded, ProfileChanged
    }

    /**
     * Unlimited capacity, so a trySend from Broadcasts.onReceive never fails for lack of room;
     * events wait here until main() receives them.
     */
    val events = Channel<Event>(Channel.UNLIMITED)
    /**
     * Lazy, so it is built on first use, once the activity has a usable context.
     */
    val uiStore by lazy { UiStore(this) }
    /**
     * Null until setContentDesign runs; only this class can assign it.
     */
    var design: D? = null
        private set

    /**
     * Gives each registration a distinct key, e.g. request-0 and then request-1.
     */
    private var nextRequestKey = 0

    abstract suspend fun main()

    fun setContentDesign(design: D) {
        this.design = design

        setContentView(design.root)
    }

    /**
     * Registers a one-off launcher under a fresh key and suspends until its callback delivers the
     * result. The callback unregisters the launcher before resuming, so finished registrations
     * don't stay in the registry. launcher is a captured var because the callback is written
     * before register returns it.
     */
    suspend fun <I, O> startActivityForResult(contract: ActivityResultContract<I, O>, input: I): O =
        suspendCoroutine { continuation ->
            var launcher: ActivityResultLauncher<I>? = null

            launcher = activityResultRegistry.register("request-${nextRequestKey++}", contract) {
                launcher?.unregister()
                continuation.resume(it)
            }
            launcher.launch(input)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Added before main() starts, so no event sent from here on is missed.
        Remote.broadcasts.observers.add(events)

        launch { main() }
    }

    override fun onDestroy() {
        // Removed before the scope is cancelled, so later broadcasts aren't queued for this
        // finished activity.
        Remote.broadcasts.observers.remove(events)
        cancel()

        super.onDestroy()
    }
}
