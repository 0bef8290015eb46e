// Stand-in for the TUN device, which the Robolectric host lacks: a shadow of VpnService.Builder
// whose establish() gives one end of a pipe and keeps what was configured.
package com.example.jarvice.stub

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder
    private val allowedApps = mutableListOf<String>()

    @Implementation
    fun addAllowedApplication(packageName: String): VpnService.Builder {
        allowedApps += packageName
        return builder
    }

    /**
     * Always gives one end of a pipe, unlike Android, whose establish() returns null when the app
     * is not prepared.
     */
    @Implementation
    fun establish(): ParcelFileDescriptor {
        val (tun, device) = ParcelFileDescriptor.createPipe()
        lastTun = Tun(tun, device, allowedApps.toList())
        return tun
    }

    class Tun(val app: ParcelFileDescriptor, val device: ParcelFileDescriptor, val allowedApps: List<String>)

    companion object {
        var lastTun: Tun? = null
    }
}
