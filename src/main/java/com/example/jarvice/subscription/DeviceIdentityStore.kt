/*
 * Returns a DeviceIdentity whose hwid is created once and kept in a preferences DataStore, so
 * later calls give the same value, while device name, OS version and app version are read again
 * from Build and BuildConfig on each call.
 */
package com.example.jarvice.subscription

import android.content.Context
import android.os.Build
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.example.jarvice.BuildConfig
import java.util.UUID
import kotlinx.coroutines.flow.first

class DeviceIdentityStore(private val context: Context) {
    private val hwidKey = stringPreferencesKey("hwid")

    suspend fun getOrCreate(): DeviceIdentity {
        val prefs = context.deviceIdentityDataStore.data.first()
        val currentHwid = prefs[hwidKey]

        // A missing or blank stored id is replaced by "android-" plus a random UUID, which is
        // written back before being returned.
        val finalHwid = if (currentHwid.isNullOrBlank()) {
            val newHwid = "android-${UUID.randomUUID()}"
            context.deviceIdentityDataStore.edit { settings ->
                settings[hwidKey] = newHwid
            }
            newHwid
        } else {
            currentHwid
        }

        val manufacturer = Build.MANUFACTURER.orEmpty()
            .replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
        val model = Build.MODEL.orEmpty()
        // For example, MANUFACTURER "google" becomes "Google", and MODEL "Pixel" gives "Google
        // Pixel"; equal parts collapse to one, and both blank gives "Android device".
        val deviceName = listOf(manufacturer, model)
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString(" ")
            .ifBlank { "Android device" }

        return DeviceIdentity(
            hwid = finalHwid,
            platform = "Android",
            deviceModel = deviceName,
            osVersion = "Android ${Build.VERSION.RELEASE ?: Build.VERSION.SDK_INT}",
            appVersion = BuildConfig.VERSION_NAME
        )
    }
}
