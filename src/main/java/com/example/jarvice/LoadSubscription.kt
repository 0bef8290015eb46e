/*
 * Refreshes a subscription. It saves the URL, registers the device, fetches profiles into the
 * profile and server lists, picks and stores a selected server, fetches the overview, then starts
 * one ping coroutine per profile. All results go into caller-owned MutableState holders. Any
 * exception becomes the error text plus a failure sync message, and loading is cleared in every
 * case.
 */
package com.example.jarvice

import androidx.compose.runtime.MutableState
import com.example.jarvice.subscription.ConnectionProfile
import com.example.jarvice.subscription.ServerInfo
import com.example.jarvice.subscription.SubscriptionOverview
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

suspend fun MainActivity.loadSubscription(
    scope: CoroutineScope,
    normalizedUrl: String,
    profiles: MutableState<List<ConnectionProfile>>,
    servers: MutableState<List<ServerInfo>>,
    selectedServerId: MutableState<String>,
    error: MutableState<String>,
    overview: MutableState<SubscriptionOverview?>,
    lastSyncText: MutableState<String>,
    loading: MutableState<Boolean>,
) {
    try {
        store.saveSubscriptionUrl(normalizedUrl)
        api.registerDevice(normalizedUrl)

        val result = api.fetchProfiles(normalizedUrl)
        profiles.value = result
        // Each ServerInfo keeps the profile id, which pingServer later uses to match its latency
        // update.
        servers.value = result.map { ServerInfo(it.id, it.name, it.flag, it.ping) }

        // Prefer the stored selection, then the current one, then the first profile
        val storedSelectedId = serverSelectionStore.selectedServerIdFlow.first()
        // A stored id wins only if the fresh list still contains it. With an empty result, every
        // branch yields an empty string.
        val selectedId = if (storedSelectedId.isNotBlank() && result.any { it.id == storedSelectedId }) {
            storedSelectedId
        } else if (selectedServerId.value.isNotBlank() && result.any { it.id == selectedServerId.value }) {
            selectedServerId.value
        } else {
            result.firstOrNull()?.id.orEmpty()
        }
        selectedServerId.value = selectedId
        if (selectedId.isNotBlank()) {
            serverSelectionStore.saveSelectedServerId(selectedId)
        }

        if (result.isEmpty()) {
            error.value = "В подписке нет серверов"
        }

        overview.value = api.fetchOverview(normalizedUrl)
        lastSyncText.value = "Данные подписки обновлены"

        // Pings run in the caller's scope, so this function returns before any latency arrives.
        result.forEach { profile -> scope.launch { pingServer(profile, servers) } }
        if (selectedServerId.value.isBlank() && result.isNotEmpty()) {
            selectedServerId.value = result.first().id
        }
        if (result.isEmpty()) {
            error.value = "В подписке нет серверов"
        }
    } catch (e: Exception) {
        error.value = e.message ?: e.toString()
        lastSyncText.value = "Не удалось обновить подписку"
    } finally {
        loading.value = false
    }
}
