package com.github.kr328.clash.common.constants

object Intents {
    // Sent to ExternalControlActivity by the launcher shortcuts.
    const val ACTION_TOGGLE_CLASH = "com.rancho.pro.action.TOGGLE_CLASH"
    const val ACTION_START_CLASH = "com.rancho.pro.action.START_CLASH"
    const val ACTION_STOP_CLASH = "com.rancho.pro.action.STOP_CLASH"

    // The app's own broadcasts, turned into BaseActivity events by Remote.broadcasts.
    const val ACTION_SERVICE_RECREATED = "com.rancho.pro.intent.action.SERVICE_RECREATED"
    const val ACTION_CLASH_STARTED = "com.rancho.pro.intent.action.CLASH_STARTED"
    const val ACTION_CLASH_STOPPED = "com.rancho.pro.intent.action.CLASH_STOPPED"
    const val ACTION_PROFILE_LOADED = "com.rancho.pro.intent.action.PROFILE_LOADED"
    const val ACTION_PROFILE_CHANGED = "com.rancho.pro.intent.action.PROFILE_CHANGED"
}
