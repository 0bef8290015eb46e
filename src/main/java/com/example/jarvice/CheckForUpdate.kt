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
    // A null result and a version code of 55 or lower both show the up-to-date toast.
    val update = UpdateApi.check()

    // 55 is the version code of the installed build
    if (update != null && update.versionCode > 55) {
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
