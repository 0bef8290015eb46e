/*
 * Drives the QR flows through MainActivity. A button click starts zxing's CaptureActivity, which
 * Robolectric only records, and scan answers that recorded request the way the scanner would. The
 * tv helper plays the TV against ProviderStub's pairing endpoint, so a test can open a code and
 * read what the phone sent.
 */
package com.example.jarvice

import android.app.Activity
import android.content.Intent
import com.example.jarvice.stub.ProviderStub
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.CaptureActivity
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ScannerTest : AppTest() {
    /** Hands the started scanner its result as Android would; null cancels the scan. */
    private fun scan(text: String?) {
        // The scanner is launched from QrScannerScreen's LaunchedEffect after the click
        // recomposes, so this polls until the request is recorded.
        waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(CaptureActivity::class.java.name, request.component!!.className)
        // A cancel sends RESULT_CANCELED with no data; a scan sends the text under zxing's result
        // extra.
        val result = text?.let { Intent().putExtra(Intents.Scan.RESULT, it) }
        shadowOf(activity).receiveResult(request, if (text == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
        compose.waitForIdle()
    }

    /** The TV's side of pairing. */
    private fun tv(method: String, code: String): String {
        // PUT opens a code and GET returns what was sent to it, as the assertions below rely on.
        val connection = URL("https://provider.example/tv-pair/$code").openConnection() as HttpURLConnection
        connection.requestMethod = method
        return connection.inputStream.bufferedReader().use { it.readText() }
    }

    @Test
    fun scannedLinkLoads() {
        launch()
        click("QR")
        // Plain text is not a link and shows an error. The next two scans check that a cancel is
        // accepted and that the scanner opens again.
        scan("Jarvice")
        waitFor("В QR-коде нет корректной ссылки подписки Jarvice")
        click("QR")
        scan(null)
        click("QR")
        scan(link)
        waitFor("Данные подписки обновлены")
    }

    @Test
    fun subscriptionIsSentToTheTv() {
        // Opens the code on the TV side before the phone starts.
        tv("PUT", "TV-4821")
        launch()
        loadLink()
        click("Отправить подписку на ТВ")
        scan("jarvice-tv://pair/TV-4821")
        waitUntil { ShadowToast.showedToast("Подписка отправлена на ТВ") }
        // The TV reads back exactly the loaded link.
        assertEquals(link, JSONObject(tv("GET", "TV-4821")).getString("subscription_url"))
    }

    @Test
    fun tvFailuresAreShown() {
        launch()
        click("Отправить подписку на ТВ")
        // Before any link is loaded, even a well-formed pairing link fails with the
        // no-subscription message.
        scan("https://provider.example/tv-pair/TV-4821")
        waitFor("На телефоне нет подписки")

        loadLink()
        click("Отправить подписку на ТВ")
        // Here the code comes from a query parameter. It was never opened, so the send fails, and
        // the missing entry in tvCodes shows nothing was stored.
        scan("https://tv.example/pair?code=NOT-OPENED")
        waitFor("Не удалось отправить подписку на ТВ")
        assertEquals(null, ProviderStub.tvCodes["NOT-OPENED"])
        click("Отправить подписку на ТВ")
        // A pairing link with an empty code is rejected as an invalid TV code.
        scan("jarvice-tv://pair/")
        waitFor("Некорректный QR-код телевизора")
    }
}
