/*
 * Persists the chosen server id through the activity's server selection store.
 */
package com.example.jarvice

internal suspend fun saveSelectedServerId(
    activity: MainActivity,
    id: String
) {
    activity.serverSelectionStore.saveSelectedServerId(id)
}
