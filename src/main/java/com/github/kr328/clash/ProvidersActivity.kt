/*
 * Queries the engine's providers once on the IO dispatcher and lists them, each row keyed by name
 * and showing the name, type and vehicle type.
 */
package com.github.kr328.clash

import com.github.kr328.clash.design.ListDesign
import com.github.kr328.clash.util.withClash

class ProvidersActivity : BaseActivity<ListDesign>() {
    override suspend fun main() {
        val design = ListDesign(this)

        setContentDesign(design)

        design.setRows(withClash { queryProviders() }.map { it.name to "${it.name}\n${it.type} · ${it.vehicleType}" })
    }
}
