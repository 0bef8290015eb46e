/*
 * Drives the subscription screen end to end against ProviderStub. A link that is typed, pasted
 * from the clipboard or opened as a deep link is checked, loaded and stored. The chosen server
 * survives a restart, pings are measured, and clearing empties the stores and stops both VPN
 * services. Results are read from the Compose tree and also straight from DeviceIdentityStore,
 * SubscriptionStore and ServerSelectionStore through runBlocking. restart gives the later steps a
 * fresh activity, so what they see must come from what was saved.
 */
package com.example.jarvice

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.example.jarvice.stub.ProviderStub
import com.example.jarvice.subscription.DeviceIdentityStore
import com.example.jarvice.subscription.ServerSelectionStore
import com.example.jarvice.subscription.SubscriptionStore
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import org.robolectric.Shadows.shadowOf

class SubscriptionTest : AppTest() {
    /**
     * Both matchers must hit the same node, so a ping text on another server's row does not count;
     * substring matching lets the row hold other text as well.
     */
    private fun waitForPing(server: String, ping: String) = waitUntil {
        compose.onAllNodes(hasText(server, substring = true) and hasText(ping, substring = true))
            .fetchSemanticsNodes().isNotEmpty()
    }

    /** Ends the app and opens it again from the launcher. */
    private fun restart() {
        // The old activity is taken through pause, stop and destroy in that order before the new
        // launch, as Android would end it.
        controller.pause().stop().destroy()
        launch()
    }

    @Test
    fun typedLinkLoadsAndInvalidLinkIsRefused() {
        launch()
        // This link's path is too short, which normalization refuses (see linkAndDeepLinkForms),
        // so loading ends at the invalid-link message.
        compose.onNode(hasSetTextAction()).performTextReplacement("https://sub.provider.example/short")
        click("Загрузить")
        waitFor("Некорректная ссылка подписки Jarvice")

        loadLink()
        // getOrCreate() returns the id the app already made while loading, and ProviderStub
        // records each hwid posted to a subscription's device path, so membership shows the device
        // was registered.
        val hwid = runBlocking { DeviceIdentityStore(context).getOrCreate().hwid }
        assertTrue(hwid in ProviderStub.devices.getValue("demo-subscription-01"))
        // With no saved choice, Netherlands is the server selected after a first load and Germany
        // is not.
        compose.onNodeWithText("Нидерланды", substring = true).assertIsSelected()
        compose.onNodeWithText("Германия", substring = true).assertIsNotSelected()
        // The date comes from the provider's info answer, the expires_at of this subscription in
        // stubs/provider.json.
        compose.onNodeWithText("Подписка действует до 2030-01-31").assertExists()
    }

    @Test
    fun pasteLoadsTheClipboardLink() {
        launch()
        click("Вставить")
        waitFor("В буфере нет корректной ссылки подписки Jarvice")

        context.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("link", link))
        click("Вставить")
        waitFor("Данные подписки обновлены")
        // assertTextEquals compares the field's label and its content together, so the pasted link
        // must now be the field's text.
        compose.onNode(hasSetTextAction()).assertTextEquals("Ссылка подписки", link)
    }

    @Test
    fun deepLinksAndTheStoredLinkLoad() {
        // The deep link carries the subscription link in its url query parameter, and after
        // loading SubscriptionStore holds that same link.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("jarvice://add?url=$link")))
        waitFor("Данные подписки обновлены")
        assertEquals(link, runBlocking { SubscriptionStore(context).getSubscriptionUrl() })

        restart()
        // Germany appearing with no input shows that the stored link was loaded again at start.
        waitFor("Германия")
        // New links are taken once the start's update check has answered.
        waitUntil { ShadowToast.shownToastCount() > 0 }

        // An unknown subscription is refused by the provider, whose text is shown.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("jarvice://subscription/unknown-subscription")))
        // A refusal shows two texts: the general update failure and the error text from
        // ProviderStub's 404 answer.
        waitFor("Не удалось обновить подписку")
        waitFor("Подписка не найдена")
        // The field takes the refused link, built from the deep link's path under the subscription
        // host.
        compose.onNode(hasSetTextAction())
            .assertTextEquals("Ссылка подписки", "https://sub.provider.example/unknown-subscription")
    }

    @Test
    fun selectedServerIsPreferredOnTheNextLoad() {
        launch()
        loadLink()
        compose.onNodeWithText("Германия", substring = true).performClick()
        compose.onNodeWithText("Германия", substring = true).assertIsSelected()
        // The click reaches ServerSelectionStore asynchronously, so the stored id is polled until
        // it reads de-1; restarting earlier would not test that the choice was saved.
        waitUntil { runBlocking { ServerSelectionStore(context).selectedServerIdFlow.first() } == "de-1" }

        restart()
        waitFor("Германия")
        // After the restart the saved de-1 wins over Netherlands, which a load with no saved
        // choice selects.
        compose.onNodeWithText("Германия", substring = true).assertIsSelected()
        compose.onNodeWithText("Нидерланды", substring = true).assertIsNotSelected()
    }

    @Test
    fun refreshPingsMeasuresEveryServer() {
        launch()
        // Without a subscription there is nothing to ping, so a message asks to load one first.
        click("Проверить пинг")
        waitFor("Сначала загрузите подписку")

        loadLink()
        // Germany's port, 8444 on loopback, has no listener at first, so its first measure reports
        // it unreachable.
        waitForPing("Германия", "Недоступен")
        // The listener lives only for the second measure and use closes it afterwards; connections
        // complete into its backlog of 50 even though nothing calls accept().
        ServerSocket(8444, 50, InetAddress.getLoopbackAddress()).use {
            click("Проверить пинг")
            waitForPing("Германия", " ms")
        }
        // Netherlands answers throughout, so its port is taken to be among ProviderStub's
        // answering ports.
        waitForPing("Нидерланды", " ms")
    }

    @Test
    fun clearRemovesTheSubscriptionAndStopsTheVpn() {
        launch()
        loadLink()
        click("Удалить подписку")
        // Removal is awaited by polling until no Netherlands row is left.
        waitUntil { compose.onAllNodesWithText("Нидерланды", substring = true).fetchSemanticsNodes().isEmpty() }
        compose.onNode(hasSetTextAction()).assertTextEquals("Ссылка подписки", "")
        assertEquals("", runBlocking { SubscriptionStore(context).getSubscriptionUrl() })
        assertEquals("", runBlocking { ServerSelectionStore(context).selectedServerIdFlow.first() })
        // Clearing starts two services in turn, the mihomo stop first and the sing-box STOP
        // second, and nextStartedService hands them back in that order.
        val stops = listOf(shadowOf(activity).nextStartedService, shadowOf(activity).nextStartedService).map { it.action }
        assertEquals(listOf("com.example.jarvice.vpn.MIHOMO_STOP", "com.example.jarvice.vpn.STOP"), stops)
    }

    @Test
    fun linkAndDeepLinkForms() {
        launch()
        // Both MainActivity methods are private, so they are reached by reflection and called on
        // the running activity; a refused input gives null.
        val normalize = MainActivity::class.java.getDeclaredMethod("normalizeSubscriptionUrl", String::class.java)
            .apply { isAccessible = true }
        val parse = MainActivity::class.java.getDeclaredMethod("parseSubscriptionIntent", Intent::class.java)
            .apply { isAccessible = true }
        fun normalize(value: String) = normalize.invoke(activity, value)
        fun parse(value: String) = parse.invoke(activity, Intent(Intent.ACTION_VIEW, Uri.parse(value)))

        // Surrounding spaces, an upper-case scheme and host, and any extra path or query are
        // dropped, leaving exactly link.
        assertEquals(link, normalize(" HTTPS://SUB.provider.example/demo-subscription-01/more?x=1 "))
        // Refused: an empty string, plain http, another host, a too-short id and an id with a dot;
        // each value is also the assertion message.
        for (refused in listOf("", "http://sub.provider.example/demo-subscription-01",
                "https://other.example/demo-subscription-01", "https://sub.provider.example/short",
                "https://sub.provider.example/demo.subscription")) {
            assertNull(refused, normalize(refused))
        }
        // Accepted: the url or link query parameter, the subscription path holding only the id,
        // and the full link as the path after add.
        for (accepted in listOf("jarvice://add?url=$link", "jarvice://add?link=$link",
                "jarvice://subscription/demo-subscription-01", "jarvice://add/$link")) {
            assertEquals(accepted, link, parse(accepted))
        }
        // Refused: a link to another host, an unknown deep-link host, an https link in place of
        // the custom scheme, and a too-short id.
        for (refused in listOf("jarvice://add?url=https://other.example/demo-subscription-01",
                "jarvice://other/demo-subscription-01", "https://sub.provider.example/demo-subscription-01",
                "jarvice://subscription/short")) {
            assertNull(refused, parse(refused))
        }
    }
}
