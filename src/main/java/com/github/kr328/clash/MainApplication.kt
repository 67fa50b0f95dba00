/*
 * Sets up the global context and registers the broadcast receiver once per process, before any
 * activity is created.
 */
package com.github.kr328.clash

import android.app.Application
import com.github.kr328.clash.common.Global
import com.github.kr328.clash.remote.Remote

class MainApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        Global.init(this)
        Remote.broadcasts.register(this)
    }
}
