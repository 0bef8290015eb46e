// Stand-in for the sing-box core (libbox), an engine that is not rebuilt here: only the members the
// app calls. It checks what it is handed (its folders, a JSON config with outbounds, an open TUN
// descriptor) and keeps the running service, but moves no traffic.
package io.nekohasekai.libbox

import java.io.File
import org.json.JSONObject

object Libbox {
    var basePath: String? = null
        private set
    var running: BoxService? = null
        internal set

    /**
     * Gives a fixed string, unlike libbox, whose version() reports the sing-box core's version.
     */
    fun version(): String = "stand-in"

    fun setup(basePath: String, tempPath: String) {
        require(File(basePath).isDirectory && File(tempPath).isDirectory)
        this.basePath = basePath
    }

    fun newService(config: String, tunFd: Int): BoxService {
        checkNotNull(basePath) { "libbox is not set up" }
        return BoxService(JSONObject(config), tunFd)
    }
}

class BoxService(val config: JSONObject, val tunFd: Int) {
    fun start() {
        require(tunFd >= 0 && config.getJSONArray("outbounds").length() > 0)
        Libbox.running = this
    }

    fun close() {
        if (Libbox.running === this) Libbox.running = null
    }
}
