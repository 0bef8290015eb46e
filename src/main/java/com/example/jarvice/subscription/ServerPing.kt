/*
 * Judges reachability by timing a TCP connect to a server's host and port on the IO dispatcher,
 * and turns the result into display text.
 */
package com.example.jarvice.subscription

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ServerPing {
    private const val TIMEOUT_MS = 3000

    /**
     * The time a TCP connection to the server takes to open, as "N ms", or a failure text when it
     * can't be opened within the timeout.
     */
    suspend fun tcpPing(host: String, port: Int): String = withContext(Dispatchers.IO) {
        // Taken before the address is built. InetSocketAddress resolves the host name in its
        // constructor, so lookup time counts in the result and isn't bounded by TIMEOUT_MS.
        // Integer division truncates, e.g. 42,700,000 ns gives "42 ms".
        val started = System.nanoTime()
        try {
            // The socket is closed right after connecting, since only the connect time matters. A
            // host that can't be resolved also ends in an IOException and so in the failure text.
            Socket().use { it.connect(InetSocketAddress(host, port), TIMEOUT_MS) }
            "${(System.nanoTime() - started) / 1_000_000} ms"
        } catch (_: IOException) {
            "Недоступен"
        }
    }
}
