/*
 * Turns the secret key typed in the dialog into a public key when clicked, and writes it into the
 * public-key field.
 */
package com.github.kr328.clash

import android.view.View

import com.github.kr328.clash.core.bridge.Bridge
import com.github.kr328.clash.design.databinding.DialogAgeKeyHelperBinding

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

// Derives the public key from the entered secret key and shows the first one
class AgeKeyHelperClickListener(
    private val binding: DialogAgeKeyHelperBinding,
) : View.OnClickListener {
    override fun onClick(view: View) {
        // The bridge returns a JSON array of strings. A null result, an empty array or an empty
        // key all clear the field to an empty string.
        val publicKey = Bridge.nativeToPublicKeys(
            binding.secretKeyView.text?.toString().orEmpty(),
        )?.let {
            Json.decodeFromString(ListSerializer(String.serializer()), it)
        }.orEmpty().firstOrNull().orEmpty()

        binding.publicKeyView.setText(publicKey)
    }
}
