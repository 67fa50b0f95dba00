/*
 * Stand-in for the device's VPN interface: Robolectric has none, so establish() hands out a
 * descriptor of /dev/null. Registered in src/test/resources/robolectric.properties.
 */
package com.github.kr328.clash.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @Implementation
    fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE)
}
