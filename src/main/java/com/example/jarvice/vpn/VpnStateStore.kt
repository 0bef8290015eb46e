/*
 * Both writes use apply(), which updates the in-memory values at once and writes to disk in the
 * background.
 */
package com.example.jarvice.vpn

import android.content.Context

/**
 * What the VPN services last reported, so the app reads it after coming back.
 */
class VpnStateStore(context: Context) {
    private val prefs = context.getSharedPreferences("vpn_state", Context.MODE_PRIVATE)

    fun isConnected(): Boolean = prefs.getBoolean("connected", false)

    fun lastServerId(): String = prefs.getString("last_server_id", null).orEmpty()

    fun saveConnected(serverId: String) {
        prefs.edit().putBoolean("connected", true).putString("last_server_id", serverId).apply()
    }

    /**
     * last_server_id is kept, so lastServerId still names the last server after a disconnect.
     */
    fun saveDisconnected() {
        prefs.edit().putBoolean("connected", false).apply()
    }
}
