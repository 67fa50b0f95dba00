/*
 * Lists the logs folder's files sorted by name in descending order, which is newest first because
 * LogcatService names them by start time in milliseconds. A row tap opens that file in
 * LogcatActivity. The action starts LogcatService, opens the live view and closes this list.
 */
package com.github.kr328.clash

import android.content.Intent
import com.github.kr328.clash.common.util.intent
import com.github.kr328.clash.design.ListDesign
import com.rancho.pro.R

// The saved logs, newest first; the action starts a capture.
class LogsActivity : BaseActivity<ListDesign>() {
    override suspend fun main() {
        val design = ListDesign(this, R.string.start_capture)

        setContentDesign(design)

        // listFiles returns null when the folder doesn't exist yet, which shows as no rows.
        val files = LogcatService.logsDir(this).listFiles().orEmpty().sortedByDescending { it.name }

        design.setRows(files.map { it.name to it.name })

        while (true) {
            val index = design.requests.receive()

            if (index < 0) {
                startService(Intent(this, LogcatService::class.java))
                startActivity(LogcatActivity::class.intent)
                finish()
            } else {
                startActivity(LogcatActivity::class.intent.putExtra("file", files[index].path))
            }
        }
    }
}
