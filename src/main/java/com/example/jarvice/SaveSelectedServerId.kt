package com.example.jarvice

/**
 * Only persists the id; the in-memory selectedServerId state is left unchanged.
 */
private suspend fun saveSelectedServerId(
    activity: MainActivity,
    id: String
) {
    activity.serverSelectionStore.saveSelectedServerId(id)
}
