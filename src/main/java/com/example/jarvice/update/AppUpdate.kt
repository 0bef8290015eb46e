/*
 * The update manifest's fields as UpdateApi.check reads them; versionCode also names the
 * downloaded APK file.
 */
package com.example.jarvice.update

data class AppUpdate(
    val versionCode: Int,
    val versionName: String,
    val message: String,
    val apkUrl: String
)
