/*
 * Measures one profile's TCP latency and writes it into the shared server list.
 */
package com.example.jarvice

import androidx.compose.runtime.MutableState
import com.example.jarvice.subscription.ConnectionProfile
import com.example.jarvice.subscription.ServerInfo
import com.example.jarvice.subscription.ServerPing

suspend fun pingServer(profile: ConnectionProfile, servers: MutableState<List<ServerInfo>>) {
    val latency = ServerPing.tcpPing(profile.server, profile.serverPort)
    // Builds a new list in which only the entry whose id matches the profile gets the new ping.
    servers.value = servers.value.map { server ->
        if (server.id == profile.id) server.copy(ping = latency) else server
    }
}
