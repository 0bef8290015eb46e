/*
 * Reads the allowed_apps string set from the app_selection preferences: the package names the VPN
 * is limited to, with an absent set read as empty.
 */
package com.example.jarvice.apps

import android.content.Context

class AppSelectionStore(context: Context) {
    private val prefs = context.getSharedPreferences("app_selection", Context.MODE_PRIVATE)

    /** Package names routed through the VPN; empty routes every app. */
    fun getAllowedApps(): Set<String> = prefs.getStringSet("allowed_apps", null).orEmpty()
}
