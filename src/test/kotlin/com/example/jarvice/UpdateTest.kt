/*
 * Checks the app-update flow against ProviderStub's update.json. When its version_code is above
 * BuildConfig.VERSION_CODE, the app shows the offer, downloads the apk into cacheDir/updates and
 * starts an installer view intent through the FileProvider. When the codes are equal it only
 * reports that the app is up to date. The tests change the shared ProviderStub.update object, so
 * restoreVersion puts the build's own code back after each test.
 */
package com.example.jarvice

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.jarvice.stub.ProviderStub
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class UpdateTest : AppTest() {
    @After
    fun restoreVersion() {
        ProviderStub.update.put("version_code", BuildConfig.VERSION_CODE)
    }

    @Test
    fun newerVersionIsDownloadedAndHandedToTheInstaller() {
        ProviderStub.update.put("version_code", BuildConfig.VERSION_CODE + 1)
        launch()
        waitFor(ProviderStub.update.getString("message"))
        compose.onNodeWithText("Скачать").performClick()
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }

        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.example.jarvice.fileprovider", install.data!!.authority)
        // The file name comes from the content URI's last segment, and its bytes must equal
        // ProviderStub.apk.
        val apk = File(context.cacheDir, "updates/" + install.data!!.lastPathSegment)
        assertArrayEquals(ProviderStub.apk, apk.readBytes())
    }

    @Test
    fun sameVersionIsReportedUpToDate() {
        launch()
        // The first toast comes from the check made at start, so the manual check must raise the
        // count to two.
        waitUntil { ShadowToast.shownToastCount() == 1 }
        click("Проверить обновление")
        waitUntil { ShadowToast.shownToastCount() == 2 }
        assertEquals("У вас установлена последняя версия", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("Скачать").assertDoesNotExist()
    }
}
