/*
 * Keeps the connection flag and selected server in step with the VPN: it seeds both from the
 * stored state and a live VPN check, then updates them on each state event.
 */
package com.example.jarvice

import androidx.compose.runtime.MutableState

internal suspend fun observeVpnState(
    activity: MainActivity,
    vpnConnected: MutableState<Boolean>,
    selectedServerId: MutableState<String>,
    manualDisconnectInProgress: MutableState<Boolean>
) {
    vpnConnected.value =
        activity.vpnStateStore.isConnected() ||
            activity.isJarviceVpnActive()

    val currentLastServerId = activity.vpnStateStore.lastServerId()

    // A stored server id is applied only while connected, and a blank id never replaces the
    // current choice.
    if (vpnConnected.value && currentLastServerId.isNotBlank()) {
        selectedServerId.value = currentLastServerId
    }

    activity.vpnStateEvents.collect { connected ->
        if (!manualDisconnectInProgress.value) {
            vpnConnected.value = connected || activity.isJarviceVpnActive()
        }

        val lastServerId = activity.vpnStateStore.lastServerId()

        if (connected && lastServerId.isNotBlank()) {
            selectedServerId.value = lastServerId
        }
    }
}
