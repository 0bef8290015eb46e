/*
 * Keeps at most one libbox BoxService. init sets its working and cache folders, start closes any
 * running service before creating one on the given TUN descriptor, and stop closes the service and
 * forgets it.
 */
package com.example.jarvice.vpn

import android.content.Context
import io.nekohasekai.libbox.BoxService
import io.nekohasekai.libbox.Libbox
import java.io.File

/**
 * Sets up the sing-box core (libbox) with the app's folders and runs one box service at a time.
 */
object SingBoxManager {
    private var service: BoxService? = null

    fun init(context: Context) {
        val workingDir = File(context.filesDir, "sing-box").apply { mkdirs() }
        Libbox.setup(workingDir.path, context.cacheDir.path)
    }

    fun start(config: String, tunFd: Int) {
        // Stopping first means a start with a new config replaces the old service instead of
        // running beside it.
        stop()
        service = Libbox.newService(config, tunFd).apply { start() }
    }

    fun stop() {
        service?.close()
        service = null
    }
}
