/*
 * Stand-in for the native library behind RanchoNative: its values come from rancho.properties
 * (stubs/main), which points every address at the stand-in panel on this machine.
 */
package com.github.kr328.clash.rancho

import java.util.Properties

internal object RanchoNative {
    private val settings = Properties().apply {
        RanchoNative::class.java.getResourceAsStream("/rancho.properties")!!.use { load(it) }
    }

    val remoteConfigUrl: String = settings.getProperty("remoteConfigUrl")
    val remoteConfigKey: String = settings.getProperty("remoteConfigKey")
    val providerName: String = settings.getProperty("providerName")
    val lastResortPanel: String = settings.getProperty("lastResortPanel")
    val guestConfigPath: String = settings.getProperty("guestConfigPath")
    val loginPath: String = settings.getProperty("loginPath")
    val subscriptionPath: String = settings.getProperty("subscriptionPath")
    val clientSubscriptionPrefix: String = settings.getProperty("clientSubscriptionPrefix")
    val apiUserAgent: String = settings.getProperty("apiUserAgent")
}
