/*
 * Written by hand: no view binding generator runs in this build. It binds dialog_age_key_helper.
 */
package com.github.kr328.clash.design.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.rancho.pro.R

/**
 * Holds the dialog's root view, its secret key and public key fields, and its derive button.
 */
class DialogAgeKeyHelperBinding(
    val root: View,
    val secretKeyView: EditText,
    val publicKeyView: EditText,
    val deriveView: Button,
) {
    companion object {
        /**
         * Inflates with no parent, for use as an AlertDialog's view. The layout must contain all
         * three ids, because each lookup is passed on as non-null.
         */
        fun inflate(inflater: LayoutInflater): DialogAgeKeyHelperBinding {
            val root = inflater.inflate(R.layout.dialog_age_key_helper, null)

            return DialogAgeKeyHelperBinding(
                root,
                root.findViewById(R.id.secret_key),
                root.findViewById(R.id.public_key),
                root.findViewById(R.id.derive),
            )
        }
    }
}
