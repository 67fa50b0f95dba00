package com.github.kr328.clash

import android.content.ComponentName
import android.content.pm.PackageManager
import android.content.pm.ShortcutManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListUpdateCallback
import androidx.recyclerview.widget.RecyclerView
import com.github.kr328.clash.design.util.dispatchDiffResult
import com.github.kr328.clash.util.withClash
import com.rancho.pro.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun proxyScreenSelectsMemberAndProvidersScreenLists() {
        val main = signIn().follow()
        main.click(R.id.status)
        // The engine only answers groups and providers after a started service has loaded the
        // config.
        val service = runClashService()

        main.click(R.id.proxy)
        val proxy = main.follow()
        // The selected member carries a check mark and the others are indented by three spaces;
        // with no selection yet a group's first proxy is the current one, hence tokyo.
        idleUntil { texts(proxy).containsAll(listOf("Proxy (select)", "✓ tokyo", "   osaka", "Auto (url-test)")) }

        val list = proxy.findViewById<RecyclerView>(R.id.list)
        // Rows run group header, tokyo, osaka, so position 2 is osaka.
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        idleUntil { "✓ osaka" in texts(proxy) }
        // The selection must reach the engine, not just the list, so the engine is asked directly.
        assertEquals("osaka", runBlocking { withClash { queryProxyGroups() } }.first().now)

        main.click(R.id.providers)
        val providers = main.follow()
        // Each provider row is its name over its kind (proxy-providers gives Proxy, rule-providers
        // gives Rule) and the type from its YAML entry.
        idleUntil { texts(providers).containsAll(listOf("extra\nProxy · http", "direct\nRule · file")) }
        service.destroy()
    }

    @Test
    fun dispatchDiffResultMatchesDiffUtil() {
        val old = listOf("a1", "b1", "c1", "d1", "e1", "f1")
        // Items match on their first letter and have the same contents only when the whole string
        // is equal, so a and e move, c1 becomes c2 (a change), d and f go, and g, h and i are new.
        val new = listOf("e1", "a1", "c2", "g1", "b1", "h1", "i1")
        val result = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = old.size
            override fun getNewListSize() = new.size
            override fun areItemsTheSame(o: Int, n: Int) = old[o][0] == new[n][0]
            override fun areContentsTheSame(o: Int, n: Int) = old[o] == new[n]
        })
        val expected = mutableListOf<String>()
        result.dispatchUpdatesTo(object : ListUpdateCallback {
            override fun onInserted(position: Int, count: Int) { expected += "insert $position $count" }
            override fun onRemoved(position: Int, count: Int) { expected += "remove $position $count" }
            override fun onMoved(from: Int, to: Int) { expected += "move $from $to" }
            override fun onChanged(position: Int, count: Int, payload: Any?) { expected += "change $position $count" }
        })

        val actual = mutableListOf<String>()
        val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            var rows: List<Any> = old
            override fun getItemCount() = rows.size
            // The adapter is never attached to a RecyclerView, so no view holder is ever
            // requested.
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = throw UnsupportedOperationException()
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = Unit
        }
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(position: Int, count: Int) { actual += "insert $position $count" }
            override fun onItemRangeRemoved(position: Int, count: Int) { actual += "remove $position $count" }
            // The count is dropped because ListUpdateCallback.onMoved reports none, keeping both
            // logs comparable.
            override fun onItemRangeMoved(from: Int, to: Int, count: Int) { actual += "move $from $to" }
            override fun onItemRangeChanged(position: Int, count: Int, payload: Any?) { actual += "change $position $count" }
        })
        // dispatchDiffResult must swap the rows to the new list and notify the adapter with the
        // same sequence that DiffUtil hands to a ListUpdateCallback.
        adapter::rows.dispatchDiffResult(new, result, adapter)

        // Without a move and a change among the expected updates, the comparison would not test
        // those two paths.
        assertTrue(expected.any { it.startsWith("move") } && expected.any { it.startsWith("change") })
        assertEquals(expected, actual)
        assertEquals(new, adapter.rows)
    }

    @Test
    fun logsCaptureEngineLinesIntoSavedLog() {
        val main = signIn().follow()

        main.click(R.id.logs)
        val logs = main.follow() as LogsActivity
        idleUntil { "开始记录" in texts(logs) }
        // Starting a capture closes this screen, starts LogcatService and opens the live view; the
        // service is built by hand because Robolectric does not create it.
        logs.click(R.id.action)
        idleUntil { logs.isFinishing }
        val capture = Robolectric.buildService(LogcatService::class.java, shadowOf(app).nextStartedService).create()
        val live = logs.follow()

        main.click(R.id.status)
        val service = runClashService()
        // Engine log lines reach the live view only while the capture runs and the engine has
        // started.
        idleUntil { texts(live).any { "config loaded" in it } }
        main.click(R.id.logs)
        // While a capture is running, the logs button opens the live view instead of the saved
        // list.
        assertEquals(LogcatActivity::class.java, main.follow().javaClass)

        live.click(R.id.action)
        // The engine service is destroyed before the capture so its stop line is still in the
        // saved log.
        service.destroy()
        capture.destroy()
        main.click(R.id.logs)
        val saved = main.follow()
        idleUntil { texts(saved).any { it.endsWith(".log") } }
        // The newest saved log is at position 0 and opening it shows its lines.
        saved.findViewById<RecyclerView>(R.id.list).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val lines = saved.follow()
        idleUntil { texts(lines).any { "config loaded" in it } && texts(lines).any { "stopped" in it } }
    }

    @Test
    fun settingsHideIconAndDeriveAgeKey() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

        settings.click(R.id.age_key_helper)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val secret = dialog.findViewById<EditText>(R.id.secret_key)!!
        val public = dialog.findViewById<EditText>(R.id.public_key)!!
        // The second key differs from the first only in its last character, which breaks the
        // bech32 checksum, so no public key is derived; an empty field gives no key either.
        for ((key, expected) in listOf(
            "AGE-SECRET-KEY-1FPMWKPE5HCL5YES2P7XX49MK2RC8UM9UKQN4J0ZZ3FLQLQMZXGDS8P4HHQ" to "age1562py38shccerwvo2m114gc2gqpdrqfmwxlfsjtm8huynmrbz3uznnieh6",
            "AGE-SECRET-KEY-1FPMWKPE5HCL5YES2P7XX49MK2RC8UM9UKQN4J0ZZ3FLQLQMZXGDS8P4HHR" to "",
            "" to "",
        )) {
            secret.setText(key)
            dialog.findViewById<View>(R.id.derive)!!.performClick()
            assertEquals(expected, public.text.toString())
        }

        settings.click(R.id.hide_app_icon)
        // Hiding the icon disables the launcher alias component rather than the activity itself.
        assertEquals(
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            app.packageManager.getComponentEnabledSetting(ComponentName(app, "com.github.kr328.clash.LauncherAlias")),
        )
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // With the icon hidden, starting the main screen leaves the dynamic shortcut list empty.
        assertTrue(app.getSystemService(ShortcutManager::class.java).dynamicShortcuts.isEmpty())
    }
}
