/*
 * Runs importRanchoProfile on the profile manager on the IO dispatcher and returns the UUID it
 * yields; preferredUuid is passed through unchanged.
 */
package com.github.kr328.clash.rancho

import androidx.appcompat.app.AppCompatActivity
import com.github.kr328.clash.util.withProfile
import java.util.UUID

object RanchoProfileImporter {
    suspend fun import(subscription: RanchoSubscription, context: AppCompatActivity, preferredUuid: UUID?): UUID =
        withProfile { importRanchoProfile(subscription, context, preferredUuid) }
}
