/*
 * Stores UI choices in the "ui" preferences. hideAppIcon defaults to false and is saved
 * asynchronously with apply.
 */
package com.github.kr328.clash.store

import android.content.Context

class UiStore(context: Context) {
    private val preferences = context.getSharedPreferences("ui", Context.MODE_PRIVATE)

    var hideAppIcon: Boolean
        get() = preferences.getBoolean("hide_app_icon", false)
        set(value) = preferences.edit().putBoolean("hide_app_icon", value).apply()
}
