package com.example.jarvice.subscription

/**
 * One server of the subscription as the VPN needs it: [outbound] is its sing-box outbound as JSON.
 */
data class ConnectionProfile(
    val id: String,
    val name: String,
    val flag: String,
    val ping: String,
    val server: String,
    val serverPort: Int,
    val outbound: String
)
