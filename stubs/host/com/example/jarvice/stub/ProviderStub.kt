// Stand-in for the provider's servers, which can't be had here: HTTPS on port 443 for
// sub.provider.example and provider.example (names mapped to this machine by stubs/hosts, key and
// trust from the keystore the build makes), serving the provider's protocol from stubs/provider.json
// and its own state (registered devices, opened TV codes), plus TCP listeners on the answering VPN
// server ports for the pings.
package com.example.jarvice.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import org.json.JSONObject

object ProviderStub {
    private val data = JSONObject(File("stubs/provider.json").readText())
    val subscriptions: JSONObject = data.getJSONObject("subscriptions")
    val update: JSONObject = data.getJSONObject("update")
    /**
     * The package served at app/jarvice.apk is apk_size bytes of a repeating arithmetic pattern
     * and not a real APK, so a download gives the right length but nothing that can be installed.
     */
    val apk = ByteArray(data.getInt("apk_size")) { (it * 31 % 251).toByte() }

    /** Subscription id to the hwids registered with it. */
    val devices = ConcurrentHashMap<String, MutableSet<String>>()

    /** TV codes opened by a TV, to the link sent to each ("" until one is sent). */
    val tvCodes = ConcurrentHashMap<String, String>()

    private var started = false

    @Synchronized
    fun start() {
        if (started) return
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { keys.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, password) }.keyManagers
        val ssl = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { exchange -> exchange.use { answer(it) } }
            executor = Executors.newCachedThreadPool()
            start()
        }
        val ports = data.getJSONArray("answering_ports")
        for (i in 0 until ports.length()) {
            val listener = ServerSocket(ports.getInt(i), 50, InetAddress.getLoopbackAddress())
            // Each ping listener accepts and closes every connection at once, so it answers only
            // the TCP connect that a ping times, unlike a real VPN server, which would keep the
            // connection and carry the tunnel.
            thread(isDaemon = true) { while (true) listener.accept().close() }
        }
        started = true
    }

    private fun answer(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val path = exchange.requestURI.path.trim('/').split('/')
        val text = exchange.requestBody.readBytes().decodeToString()
        val body = JSONObject(text.ifBlank { "{}" })
        val method = exchange.requestMethod
        val (status, answer) = if (host == "sub.provider.example") {
            subscription(method, path, body, exchange.requestHeaders.getFirst("X-Hwid"))
        } else {
            provider(method, path, body)
        }
        val bytes = if (answer is ByteArray) answer else answer.toString().toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun subscription(method: String, path: List<String>, body: JSONObject, hwid: String?): Pair<Int, Any> {
        val subscription = subscriptions.optJSONObject(path[0]) ?: return refusal(404, "Подписка не найдена")
        val registered = devices.getOrPut(path[0]) { ConcurrentHashMap.newKeySet() }
        return when {
            method == "POST" && path.getOrNull(1) == "device" -> {
                registered += body.getString("hwid")
                200 to JSONObject().put("registered", true)
            }
            method == "GET" && path.getOrNull(1) == "info" ->
                200 to JSONObject().put("expires_at", subscription.opt("expires_at"))
            method == "GET" && path.size == 1 ->
                if (hwid in registered) 200 to JSONObject().put("servers", subscription.getJSONArray("servers"))
                else refusal(403, "Устройство не зарегистрировано")
            else -> refusal(404, "Не найдено")
        }
    }

    private fun provider(method: String, path: List<String>, body: JSONObject): Pair<Int, Any> {
        val code = path.getOrNull(1).orEmpty()
        return when {
            path[0] == "tv-pair" && method == "PUT" -> {
                tvCodes[code] = ""
                200 to JSONObject().put("opened", true)
            }
            path[0] == "tv-pair" && method == "POST" -> {
                val sent = tvCodes.replace(code, body.getString("subscription_url")) != null
                200 to JSONObject().put("sent", sent)
            }
            path[0] == "tv-pair" && method == "GET" -> tvCodes[code]
                ?.let { 200 to JSONObject().put("subscription_url", it) } ?: refusal(404, "Код не открыт")
            path == listOf("app", "update.json") -> 200 to update
            path == listOf("app", "jarvice.apk") -> 200 to apk
            else -> refusal(404, "Не найдено")
        }
    }

    private fun refusal(status: Int, error: String): Pair<Int, Any> = status to JSONObject().put("error", error)
}
