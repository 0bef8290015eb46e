/*
 * Turns start intents into a running VPN. startTunnel builds an interface that routes all IPv4
 * traffic, establishes it and passes its descriptor to the core through startCore. stopTunnel
 * stops the core, closes the descriptor and ends the service. The open extra names, stop action
 * and core hooks let a subclass run another core through the same flow. A null establish() or a
 * core that fails to start both go through stopTunnel, which records and broadcasts disconnected.
 */
package com.example.jarvice.vpn

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import java.net.InetAddress

/**
 * Runs the sing-box core behind the TUN. Any intent but the stop action brings the tunnel up with
 * its config, server id and allowed apps; each change is stored in VpnStateStore and broadcast to
 * the app.
 */
open class JarviceVpnService : VpnService() {
    /**
     * Open so a subclass can replace it. It is read only in onStartCommand, after construction, so
     * overrides are in effect.
     */
    protected open val stopAction = "com.example.jarvice.vpn.STOP"
    protected open val configExtra = "com.example.jarvice.vpn.EXTRA_CONFIG"
    protected open val allowedAppsExtra = "com.example.jarvice.vpn.EXTRA_ALLOWED_APPS"
    protected open val serverIdExtra = "com.example.jarvice.vpn.EXTRA_SERVER_ID"

    /**
     * The current TUN's descriptor, or null when there is none; kept so it can be closed on
     * restart or stop.
     */
    private var tun: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val config = intent?.getStringExtra(configExtra)
        // A stop action stops the tunnel even if it carries a config. A null intent has no config,
        // so it stops too.
        if (intent?.action == stopAction || config.isNullOrBlank()) {
            stopTunnel()
        } else {
            startTunnel(
                config,
                intent.getStringArrayListExtra(allowedAppsExtra).orEmpty(),
                intent.getStringExtra(serverIdExtra).orEmpty()
            )
        }
        // The system doesn't recreate the service after killing it.
        return START_NOT_STICKY
    }

    protected open fun startCore(config: String, tunFd: Int) = SingBoxManager.start(config, tunFd)

    protected open fun stopCore() = SingBoxManager.stop()

    private fun startTunnel(config: String, allowedApps: List<String>, serverId: String) {
        // TUN_ADDRESS with a /30 prefix gives the interface a four-address subnet, and the default
        // route with prefix 0 sends all IPv4 traffic into the TUN.
        val builder = Builder()
            .setSession("Jarvice")
            .addAddress(InetAddress.getByName(TUN_ADDRESS), TUN_PREFIX_LENGTH)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
        // With no packages added the builder restricts nothing, so every app uses the VPN; adding
        // any package limits the VPN to the added packages.
        allowedApps.forEach { builder.addAllowedApplication(it) }
        // The previous TUN is closed before the new one is established, so a second start replaces
        // the interface instead of keeping two.
        tun?.close()
        // establish() gives no TUN when the VPN consent has been taken back.
        val established = builder.establish() ?: return stopTunnel()
        tun = established
        try {
            // The core gets the raw descriptor number, while tun keeps the ParcelFileDescriptor
            // that owns it and closes it in stopTunnel.
            startCore(config, established.fd)
        } catch (e: Exception) {
            Log.e("JarviceVPN", "core failed to start", e)
            return stopTunnel()
        }
        // Saved only once the core runs, so a failed start never records connected.
        VpnStateStore(this).saveConnected(serverId)
        sendState(true)
    }

    private fun stopTunnel() {
        // The core is stopped before the descriptor it reads from is closed.
        stopCore()
        tun?.close()
        tun = null
        VpnStateStore(this).saveDisconnected()
        sendState(false)
        // Every stop ends the service, so the next start intent creates it anew.
        stopSelf()
    }

    private fun sendState(connected: Boolean) {
        // setPackage limits the broadcast to receivers in this app.
        sendBroadcast(
            Intent("com.example.jarvice.vpn.STATE_CHANGED")
                .setPackage(packageName)
                .putExtra("connected", connected)
        )
    }

    companion object {
        /** The TUN's address, also given to the core's TUN inbound by SubscriptionApi.buildConfig. */
        const val TUN_ADDRESS = "172.19.0.1"
        /**
         * Leaves two host bits: four addresses, two of them usable.
         */
        const val TUN_PREFIX_LENGTH = 30
    }
}
