/*
 * Wipes the saved subscription URL and chosen server from the activity's stores, then resets every
 * passed-in UI state to its empty value and stops the VPN.
 */
package com.example.jarvice

import androidx.compose.runtime.MutableState
import com.example.jarvice.subscription.ConnectionProfile
import com.example.jarvice.subscription.ServerInfo
import com.example.jarvice.subscription.SubscriptionOverview

internal suspend fun clearSubscription(
    activity: MainActivity,
    subscriptionUrl: MutableState<String>,
    overview: MutableState<SubscriptionOverview?>,
    profiles: MutableState<List<ConnectionProfile>>,
    servers: MutableState<List<ServerInfo>>,
    selectedServerId: MutableState<String>,
    error: MutableState<String>,
    vpnConnected: MutableState<Boolean>
) {
    // The persistent stores are cleared before the in-memory state is reset.
    activity.store.clearSubscriptionUrl()
    activity.serverSelectionStore.clearSelectedServerId()

    subscriptionUrl.value = ""
    overview.value = null
    profiles.value = emptyList()
    servers.value = emptyList()
    selectedServerId.value = ""
    error.value = ""
    // vpnConnected is set false right after the stop call, without waiting for a state event.
    activity.stopJarviceVpn()
    vpnConnected.value = false
}
