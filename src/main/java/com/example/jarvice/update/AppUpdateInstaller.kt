/*
 * Downloads a release's APK and hands it to the package installer. The download runs on the IO
 * dispatcher; the install intent then starts back in the caller's context, using a content URI
 * from FileProvider.
 */
package com.example.jarvice.update

import android.app.Activity
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AppUpdateInstaller {
    /**
     * Streams the APK into the cache's updates folder, reporting downloaded and total bytes (total
     * is 0 when the server sends no length), then opens the system installer on it.
     */
    suspend fun downloadAndInstall(activity: Activity, update: AppUpdate, onProgress: (Long, Long) -> Unit) {
        // Named by versionCode, e.g. 42 gives jarvice-42.apk, so downloading the same version
        // again overwrites the same file.
        val apk = File(activity.cacheDir, "updates/jarvice-${update.versionCode}.apk")
        withContext(Dispatchers.IO) {
            apk.parentFile?.mkdirs()
            val connection = URL(update.apkUrl).openConnection()
            // URLConnection reports -1 when the length is unknown; that is clamped to 0, which
            // callers read as no total.
            val total = connection.contentLengthLong.coerceAtLeast(0L)
            connection.getInputStream().use { input ->
                apk.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var downloaded = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        downloaded += read
                        // Called after every chunk on the IO thread, so UI work in onProgress has
                        // to be moved to the main thread. A 153,600-byte file read in 64 KiB
                        // chunks makes at least three calls, the last with downloaded at 153,600.
                        onProgress(downloaded, total)
                    }
                }
            }
        }
        // The authority must be one a FileProvider is declared with, and the cache's updates
        // folder must be among its paths, or getUriForFile throws IllegalArgumentException. The
        // read grant lets the installer open the URI.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", apk)
        activity.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }
}
