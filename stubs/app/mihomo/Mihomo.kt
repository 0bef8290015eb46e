// Stand-in for the mihomo core, an engine that is not rebuilt here: only the members the app calls.
// It keeps the config and TUN descriptor it is started with, but moves no traffic.
package mihomo

object Mihomo {
    var running: Pair<String, Int>? = null
        private set

    fun start(config: String, tunFd: Int) {
        require(config.isNotBlank() && tunFd >= 0)
        running = config to tunFd
    }

    fun stop() {
        running = null
    }
}
