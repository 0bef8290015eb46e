/*
 * Talks JSON to the provider through requestJson. registerDevice posts the device identity to the
 * link's device endpoint, fetchProfiles asks the link itself for servers with the hwid in an
 * X-Hwid header, and fetchOverview reads the expiry from the info endpoint. Both identity calls
 * take their hwid from deviceIdentityStore.getOrCreate(). buildConfig then turns one fetched
 * profile into a sing-box config whose TUN address matches the one JarviceVpnService sets up. An
 * HTTP error status surfaces as an IOException carrying the provider's error text.
 */
package com.example.jarvice.subscription

import com.example.jarvice.vpn.JarviceVpnService
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The provider's subscription endpoints under the subscription link: the device is registered
 * first, the servers are then given only to a registered hwid.
 */
class SubscriptionApi(private val deviceIdentityStore: DeviceIdentityStore) {

    suspend fun registerDevice(subscriptionUrl: String) {
        // The answer's body is ignored here; only a non-2xx status matters, and requestJson throws
        // on it.
        val device = deviceIdentityStore.getOrCreate()
        requestJson(
            "POST",
            "$subscriptionUrl/device",
            JSONObject()
                .put("hwid", device.hwid)
                .put("platform", device.platform)
                .put("device_model", device.deviceModel)
                .put("os_version", device.osVersion)
                .put("app_version", device.appVersion)
        )
    }

    suspend fun fetchProfiles(subscriptionUrl: String): List<ConnectionProfile> {
        val hwid = deviceIdentityStore.getOrCreate().hwid
        // A missing servers array, or any server lacking id, name, server, server_port or
        // outbound, throws JSONException and fails the whole list. Only flag is optional, and it
        // reads as empty text when absent.
        val servers = requestJson("GET", subscriptionUrl, hwid = hwid).getJSONArray("servers")
        return (0 until servers.length()).map { index ->
            val server = servers.getJSONObject(index)
            // ping starts empty for every profile, and outbound is kept as the outbound object's
            // JSON text for buildConfig.
            ConnectionProfile(
                id = server.getString("id"),
                name = server.getString("name"),
                flag = server.optString("flag"),
                ping = "",
                server = server.getString("server"),
                serverPort = server.getInt("server_port"),
                outbound = server.getJSONObject("outbound").toString()
            )
        }
    }

    suspend fun fetchOverview(subscriptionUrl: String): SubscriptionOverview {
        val info = requestJson("GET", "$subscriptionUrl/info")
        // A missing or blank expires_at becomes null, so MainScreen hides the expiry line.
        return SubscriptionOverview(expiresAt = info.optString("expires_at").ifBlank { null })
    }

    /**
     * A sing-box config that sends everything from the TUN through the profile's outbound.
     */
    fun buildConfig(profile: ConnectionProfile): String {
        // Uses the same address and prefix length the service gives its TUN, so the core's inbound
        // and the VPN interface agree.
        val tun = JSONObject()
            .put("type", "tun")
            .put("tag", "tun-in")
            .put("address", JSONArray().put("${JarviceVpnService.TUN_ADDRESS}/${JarviceVpnService.TUN_PREFIX_LENGTH}"))
            .put("auto_route", true)
        // Any tag the provider gave the outbound is overwritten with "proxy", the tag route.final
        // names, so the route always finds it.
        val proxy = JSONObject(profile.outbound).put("tag", "proxy")
        // route.final sends every connection that no rule matches, here all of them, through the
        // provider's outbound.
        return JSONObject()
            .put("log", JSONObject().put("level", "warn"))
            .put("inbounds", JSONArray().put(tun))
            .put("outbounds", JSONArray().put(proxy).put(JSONObject().put("type", "direct").put("tag", "direct")))
            .put("route", JSONObject().put("final", "proxy"))
            .toString()
    }
}

/**
 * One JSON request to the provider. A non-2xx answer throws with the provider's "error" text.
 */
internal suspend fun requestJson(
    method: String,
    url: String,
    body: JSONObject? = null,
    hwid: String? = null
): JSONObject = withContext(Dispatchers.IO) {
    // A malformed URL, the empty string included, throws MalformedURLException, an IOException,
    // before any connection is made.
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        connection.requestMethod = method
        // Allows 10 s to connect and 15 s for each read. Going past either throws
        // SocketTimeoutException, also an IOException.
        connection.connectTimeout = 10_000
        connection.readTimeout = 15_000
        // Among the calls in these files, only fetchProfiles passes hwid, so only that request
        // carries the X-Hwid header.
        hwid?.let { connection.setRequestProperty("X-Hwid", it) }
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            // Writing the body is what sends the request; the bytes use toByteArray's UTF-8
            // default.
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val ok = connection.responseCode in 200..299
        // Non-2xx answers are read from errorStream, which can be null when there is no body; the
        // read then gives empty text.
        val stream = if (ok) connection.inputStream else connection.errorStream
        val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        // A blank body becomes an empty object instead of a parse error. A non-JSON body throws
        // JSONException.
        val json = if (text.isBlank()) JSONObject() else JSONObject(text)
        // For example, a 403 whose body has an error field throws that text, and a 404 with no
        // body throws "HTTP 404".
        if (!ok) throw IOException(json.optString("error").ifBlank { "HTTP ${connection.responseCode}" })
        json
    } finally {
        // Runs on success and on every throw.
        connection.disconnect()
    }
}
