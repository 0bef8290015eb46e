/*
 * Holds the values that SubscriptionApi.registerDevice sends as hwid, platform, device_model,
 * os_version and app_version. The device_identity DataStore is public so that code outside this
 * file can reach it.
 */
package com.example.jarvice.subscription

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * A top-level delegate, so every caller gets the same DataStore for this file name.
 */
val Context.deviceIdentityDataStore: DataStore<Preferences> by preferencesDataStore(name = "device_identity")

data class DeviceIdentity(
    val hwid: String,
    val platform: String,
    val deviceModel: String,
    val osVersion: String,
    val appVersion: String
)
