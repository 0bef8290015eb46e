package com.example.jarvice

import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.jarvice.update.AppUpdate
import com.example.jarvice.update.UpdateApi

internal suspend fun checkForUpdate(
    activity: MainActivity,
    availableUpdate: MutableState<AppUpdate?>,
    showUpdateDialog: MutableState<Boolean>
) {
    // A null result and a version code no higher than the installed build's both show the
    // up-to-date toast.
    val update = UpdateApi.check()

    if (update != null && update.versionCode > BuildConfig.VERSION_CODE) {
        availableUpdate.value = update
        showUpdateDialog.value = true
    } else {
        Toast.makeText(
            activity,
            "У вас установлена последняя версия",
            Toast.LENGTH_SHORT
        ).show()
    }
}
