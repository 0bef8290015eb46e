/*
 * Fetches the update manifest through requestJson and maps it to AppUpdate. version_code and
 * apk_url are required, while version_name and message default to empty text.
 */
package com.example.jarvice.update

import com.example.jarvice.subscription.requestJson

object UpdateApi {
    private const val UPDATE_URL = "https://provider.example/app/update.json"

    /** The published release, or null when the update manifest can't be read. */
    suspend fun check(): AppUpdate? = try {
        val json = requestJson("GET", UPDATE_URL)
        AppUpdate(
            versionCode = json.getInt("version_code"),
            versionName = json.optString("version_name"),
            message = json.optString("message"),
            apkUrl = json.getString("apk_url")
        )
    } catch (_: Exception) {
        // Network errors, error statuses and a missing required field all end here, so callers
        // only ever see null.
        null
    }
}
