/*
 * Builds an explicit intent for a class on Global.application, so it needs Global.init to have run
 * first.
 */
package com.github.kr328.clash.common.util

import android.content.Intent
import com.github.kr328.clash.common.Global
import kotlin.reflect.KClass

val KClass<*>.intent: Intent
    get() = Intent(Global.application, this.java)
