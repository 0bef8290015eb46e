/*
 * Stores the subscription link in the subscription DataStore. subscriptionUrlFlow emits the link,
 * or empty, after every change. getSubscriptionUrl takes the current value once, and save and
 * clear overwrite or remove it.
 */
package com.example.jarvice.subscription

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * One DataStore shared by every instance for this file name, as DataStore requires within a
 * process.
 */
private val Context.subscriptionDataStore by preferencesDataStore(name = "subscription")

class SubscriptionStore(private val context: Context) {
    private val urlKey = stringPreferencesKey("subscription_url")

    /** The stored link, empty when none is stored. */
    val subscriptionUrlFlow: Flow<String> = context.subscriptionDataStore.data.map { it[urlKey].orEmpty() }

    // first() returns the value stored now and stops collecting; it is empty when nothing is
    // stored.
    suspend fun getSubscriptionUrl(): String = subscriptionUrlFlow.first()

    suspend fun saveSubscriptionUrl(url: String) {
        context.subscriptionDataStore.edit { it[urlKey] = url }
    }

    suspend fun clearSubscriptionUrl() {
        context.subscriptionDataStore.edit { it.remove(urlKey) }
    }
}
