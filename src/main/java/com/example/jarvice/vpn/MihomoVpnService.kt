/*
 * Reuses JarviceVpnService's tunnel flow, replacing only the intent names and the two core hooks
 * with mihomo calls, so the TUN, the state store and the broadcasts behave the same for either
 * core.
 */
package com.example.jarvice.vpn

import mihomo.Mihomo

/**
 * The same tunnel run by the mihomo core: started with plain "config" and "allowed_apps" extras
 * and stopped with the MIHOMO_STOP action.
 */
class MihomoVpnService : JarviceVpnService() {
    override val stopAction = "com.example.jarvice.vpn.MIHOMO_STOP"
    override val configExtra = "config"
    override val allowedAppsExtra = "allowed_apps"
    override val serverIdExtra = "server_id"

    override fun startCore(config: String, tunFd: Int) = Mihomo.start(config, tunFd)

    override fun stopCore() = Mihomo.stop()
}
