/*
 * Keeps the chosen server's id in the server_selection DataStore. selectedServerIdFlow emits the
 * stored id, or empty, after every change. Saving overwrites the id, and clearing removes it so
 * the flow goes back to empty.
 */
package com.example.jarvice.subscription

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * A private top-level delegate, so all ServerSelectionStore instances share one DataStore for this
 * file, as DataStore allows only one active instance per file in a process.
 */
private val Context.serverSelectionDataStore by preferencesDataStore(name = "server_selection")

class ServerSelectionStore(private val context: Context) {
    private val selectedServerIdKey = stringPreferencesKey("selected_server_id")

    /** The server chosen last, empty when none is stored. */
    val selectedServerIdFlow: Flow<String> =
        context.serverSelectionDataStore.data.map { it[selectedServerIdKey].orEmpty() }

    // Suspends until the edit is written, so the flow emits the new id afterwards.
    suspend fun saveSelectedServerId(id: String) {
        context.serverSelectionDataStore.edit { it[selectedServerIdKey] = id }
    }

    suspend fun clearSelectedServerId() {
        context.serverSelectionDataStore.edit { it.remove(selectedServerIdKey) }
    }
}
