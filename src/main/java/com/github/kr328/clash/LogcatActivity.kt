/*
 * With a file extra, it reads that file once and returns. Without one, it rereads the running
 * capture's file every second and rebuilds the list. Row ids are line indexes, so the list diff
 * treats the line at a given index as the same row. The loop ends when the action button stops the
 * service and finishes the activity, which cancels the scope.
 */
package com.github.kr328.clash

import android.content.Intent
import com.github.kr328.clash.common.util.ticker
import com.github.kr328.clash.design.ListDesign
import com.rancho.pro.R
import java.io.File
import kotlinx.coroutines.selects.select

// A saved log's lines, or the running capture's lines as they come, with a stop action.
class LogcatActivity : BaseActivity<ListDesign>() {
    override suspend fun main() {
        val saved = intent.getStringExtra("file")?.let(::File)
        // Only the live view gets the stop button.
        val design = ListDesign(this, if (saved == null) R.string.stop_capture else null)

        setContentDesign(design)

        val ticker = ticker(1000)

        while (true) {
            // Read again on each pass because the capture can end; a null file then shows no rows.
            val file = saved ?: LogcatService.capture

            design.setRows(file?.readLines().orEmpty().mapIndexed { index, line -> index.toString() to line })

            if (saved != null) return

            // Waits for whichever comes first, the next tick or a tap; a row tap (index 0 or more)
            // only causes a reread.
            select<Unit> {
                ticker.onReceive { }
                design.requests.onReceive {
                    if (it < 0) {
                        stopService(Intent(this@LogcatActivity, LogcatService::class.java))
                        finish()
                    }
                }
            }
        }
    }
}
