package com.github.kr328.clash.common

import android.app.Application

// Holds the application context for the helpers that have no context of their own.
object Global {
    lateinit var application: Application
        private set

    fun init(application: Application) {
        this.application = application
    }
}
