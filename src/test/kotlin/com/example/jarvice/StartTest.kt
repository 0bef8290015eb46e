/*
 * Checks a plain launcher start: the main screen shows its load button and the disconnected VPN
 * status, a sing-box folder exists under filesDir, and the periodic expiry check is registered in
 * WorkManager as enqueued unique work.
 */
package com.example.jarvice

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun launcherOpensMainScreenAndSchedulesExpiryCheck() {
        launch()
        compose.onNodeWithText("Загрузить").assertIsDisplayed()
        compose.onNodeWithText("VPN отключён").assertIsDisplayed()
        assertTrue(File(context.filesDir, "sing-box").isDirectory)
        val periodic = WorkManager.getInstance(context)
            .getWorkInfosForUniqueWork("jarvice_subscription_expiry_periodic").get()
        // single() fails both when no work is under that unique name and when more than one is.
        assertEquals(WorkInfo.State.ENQUEUED, periodic.single().state)
    }
}
