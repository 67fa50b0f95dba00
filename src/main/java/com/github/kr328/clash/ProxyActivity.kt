package com.github.kr328.clash

import com.github.kr328.clash.design.ListDesign
import com.github.kr328.clash.util.withClash

// The loaded config's proxy groups and their members; tapping a member of a selector group
// makes it current.
class ProxyActivity : BaseActivity<ListDesign>() {
    override suspend fun main() {
        val design = ListDesign(this)

        setContentDesign(design)

        while (true) {
            val groups = withClash { queryProxyGroups() }
            val rows = groups.flatMap { group ->
                listOf(group.name to "${group.name} (${group.type})") +
                    group.proxies.map { "${group.name}/$it" to (if (it == group.now) "✓ $it" else "   $it") }
            }

            // The group and member of each row; a group's own row has none.
            val members = groups.flatMap { group -> listOf(null) + group.proxies.map { group.name to it } }

            design.setRows(rows)

            val (group, member) = members.getOrNull(design.requests.receive()) ?: continue

            withClash { patchSelector(group, member) }
        }
    }
}
