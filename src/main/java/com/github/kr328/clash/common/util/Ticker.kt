package com.github.kr328.clash.common.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.delay

// Sends Unit every period milliseconds until the scope ends.
fun CoroutineScope.ticker(period: Long): ReceiveChannel<Unit> = produce {
    while (true) {
        delay(period)
        send(Unit)
    }
}
