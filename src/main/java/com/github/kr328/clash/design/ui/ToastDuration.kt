/*
 * Maps each duration to the Snackbar length constant that showToast passes to Snackbar.make.
 */
package com.github.kr328.clash.design.ui

import com.google.android.material.snackbar.Snackbar

enum class ToastDuration(val value: Int) {
    Short(Snackbar.LENGTH_SHORT), Long(Snackbar.LENGTH_LONG), Indefinite(Snackbar.LENGTH_INDEFINITE)
}
