/*
 * Base class for screen designs. Subclasses supply root and send user actions into requests, which
 * the activity's main() receives. showToast shows a Snackbar on root and switches to the main
 * thread, so it can be called from any coroutine. The resource overload looks up the text first.
 */
package com.github.kr328.clash.design

import android.content.Context
import android.view.View
import com.github.kr328.clash.design.ui.ToastDuration
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext

// A screen's views; the user's actions arrive in requests. Changes to views run on the main thread.
abstract class Design<R>(val context: Context) {
    abstract val root: View

    /**
     * Unlimited capacity, so a trySend from a click listener never drops a tap.
     */
    val requests = Channel<R>(Channel.UNLIMITED)

    suspend fun showToast(
        resId: Int,
        duration: ToastDuration,
        configure: Snackbar.() -> Unit = {},
    ) = showToast(context.getText(resId), duration, configure)

    suspend fun showToast(
        text: CharSequence,
        duration: ToastDuration = ToastDuration.Short,
        configure: Snackbar.() -> Unit = {},
    ) = withContext(Dispatchers.Main) {
        Snackbar.make(root, text, duration.value).apply(configure).show()
    }
}
