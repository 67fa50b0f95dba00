package com.github.kr328.clash

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.github.kr328.clash.core.bridge.Bridge
import java.io.File

// Appends the engine's log lines to a new file in the logs folder while it runs.
class LogcatService : Service() {
    override fun onCreate() {
        super.onCreate()

        val file = File(logsDir(this), "${System.currentTimeMillis()}.log").apply { parentFile?.mkdirs() }

        file.createNewFile()
        capture = file
        Bridge.logcat = { line -> synchronized(file) { file.appendText("$line\n") } }
    }

    override fun onDestroy() {
        Bridge.logcat = null
        capture = null

        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        // The file of the running capture.
        @Volatile
        var capture: File? = null
            private set

        val running get() = capture != null

        fun logsDir(context: Context) = File(context.filesDir, "logs")
    }
}
