/*
 * Covers the VPN toggle and both VPN services under Robolectric. The activity starts
 * JarviceVpnService (sing-box) or MihomoVpnService, and the test runs the started intent itself
 * with buildService. The services report back through VpnStateStore and a STATE_CHANGED broadcast
 * that drives the toggle. ShadowVpnBuilder records the TUN setup, and Libbox and Mihomo keep what
 * the services started, so the tests compare the descriptor and config handed over. Consent goes
 * through ShadowVpnService.setPrepareResult: null means permission is held, and an intent means
 * the activity must ask first.
 */
package com.example.jarvice

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.jarvice.stub.ShadowVpnBuilder
import com.example.jarvice.vpn.JarviceVpnService
import com.example.jarvice.vpn.MihomoVpnService
import com.example.jarvice.vpn.VpnStateStore
import io.nekohasekai.libbox.Libbox
import java.util.concurrent.TimeUnit
import mihomo.Mihomo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService

class VpnTest : AppTest() {
    /**
     * onNode fails when more than one node matches, so the screen must hold exactly one toggleable
     * node.
     */
    private val toggle get() = compose.onNode(isToggleable())
    private val pkg get() = context.packageName

    /**
     * Imitates a service's report: the broadcast is limited to the app's package, and waitForIdle
     * lets the receiver's change reach the toggle before any assertion.
     */
    private fun sendState(connected: Boolean) {
        context.sendBroadcast(
            Intent("com.example.jarvice.vpn.STATE_CHANGED").setPackage(pkg).putExtra("connected", connected)
        )
        compose.waitForIdle()
    }

    /**
     * Reads the connected flag of the newest broadcast, false when the extra is absent; last()
     * fails when nothing was sent.
     */
    private fun lastState() = shadowOf(context).broadcastIntents.last().getBooleanExtra("connected", false)

    /** Runs the service the app started, as Android would; its report turns the toggle on. */
    private fun runStartedService(): Intent {
        val start = shadowOf(activity).nextStartedService
        // startCommand runs onStartCommand with flags 0 and start id 1, as Android would once the
        // activity's start request is delivered.
        Robolectric.buildService(JarviceVpnService::class.java, start).create().startCommand(0, 1)
        compose.waitForIdle()
        toggle.assertIsOn()
        return start
    }

    /** Connects with consent given. */
    private fun connect(): Intent {
        // A null prepare result means permission is already held, so the click goes straight to
        // starting the service.
        ShadowVpnService.setPrepareResult(null)
        toggle.performClick()
        // The test polls until the start intent is queued and only then runs it.
        waitUntil { shadowOf(activity).peekNextStartedService() != null }
        return runStartedService()
    }

    @Test
    fun connectStartsTheServiceWithTheSelectedProfile() {
        launch()
        toggle.performClick()
        waitFor("Сначала загрузите подписку в настройках")

        // The allowed-apps set saved in app_selection must come back as the intent's
        // EXTRA_ALLOWED_APPS list.
        context.getSharedPreferences("app_selection", 0).edit().putStringSet("allowed_apps", setOf(pkg)).commit()
        loadLink()
        val start = connect()
        assertEquals(JarviceVpnService::class.java.name, start.component!!.className)
        assertEquals("com.example.jarvice.vpn.START", start.action)
        // nl-1 is the default selection after loading; its host must head the generated sing-box
        // outbounds, next to a tun inbound.
        assertEquals("nl-1", start.getStringExtra("com.example.jarvice.vpn.EXTRA_SERVER_ID"))
        assertEquals(listOf(pkg), start.getStringArrayListExtra("com.example.jarvice.vpn.EXTRA_ALLOWED_APPS"))
        val config = JSONObject(start.getStringExtra("com.example.jarvice.vpn.EXTRA_CONFIG")!!)
        assertEquals("nl.provider.example", config.getJSONArray("outbounds").getJSONObject(0).getString("server"))
        assertEquals("tun", config.getJSONArray("inbounds").getJSONObject(0).getString("type"))
    }

    @Test
    fun consentIsAskedBeforeTheStart() {
        val consent = Intent("com.example.jarvice.test.VPN_CONSENT")
        // A non-null prepare result makes the click open this intent for a result instead of
        // starting the service.
        ShadowVpnService.setPrepareResult(consent)
        launch()
        loadLink()
        toggle.performClick()
        waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        assertEquals(consent.action, shadowOf(activity).nextStartedActivityForResult.intent.action)
        assertNull(shadowOf(activity).peekNextStartedService())
        toggle.assertIsOff()

        // A cancelled consent leaves no service started and the toggle off.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null)
        compose.waitForIdle()
        assertNull(shadowOf(activity).peekNextStartedService())
        toggle.assertIsOff()

        toggle.performClick()
        waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        // Only RESULT_OK leads to the start, with the same default server.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null)
        assertEquals("nl-1", runStartedService().getStringExtra("com.example.jarvice.vpn.EXTRA_SERVER_ID"))
    }

    @Test
    fun singBoxServiceRunsTheTunnelUntilStop() {
        launch()
        val config = """{"outbounds":[{"type":"direct","tag":"proxy"}]}"""
        // Called directly with a one-outbound config, so no subscription is loaded; the engine
        // sing_box selects JarviceVpnService.
        activity.startJarviceVpn(config, arrayListOf(pkg), "de-1", "sing_box")
        val service = Robolectric.buildService(JarviceVpnService::class.java, shadowOf(activity).nextStartedService)
            .create().startCommand(0, 1)

        // The TUN the service established must carry the allowed package, and the descriptor of
        // its app end is the one handed to Libbox.
        val tun = ShadowVpnBuilder.lastTun!!
        assertEquals(listOf(pkg), tun.allowedApps)
        assertEquals(tun.app.fd, Libbox.running!!.tunFd)
        assertEquals("direct", Libbox.running!!.config.getJSONArray("outbounds").getJSONObject(0).getString("type"))
        // A running tunnel is saved in VpnStateStore with its server id and broadcast as
        // connected.
        assertTrue(VpnStateStore(context).isConnected())
        assertEquals("de-1", VpnStateStore(context).lastServerId())
        assertTrue(lastState())

        // STOP reaches the same service instance with start id 2, which must close the box, clear
        // the stored state, broadcast false and stop itself.
        service.withIntent(Intent(context, JarviceVpnService::class.java).setAction("com.example.jarvice.vpn.STOP"))
            .startCommand(0, 2)
        assertNull(Libbox.running)
        assertFalse(VpnStateStore(context).isConnected())
        assertFalse(lastState())
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun mihomoServiceRunsTheTunnelUntilItsStop() {
        launch()
        // The engine mihomo selects MihomoVpnService, which gets the config text unchanged rather
        // than as JSON.
        activity.startJarviceVpn("mode: rule", arrayListOf(pkg), "nl-1", "mihomo")
        val start = shadowOf(activity).nextStartedService
        assertEquals(MihomoVpnService::class.java.name, start.component!!.className)
        val service = Robolectric.buildService(MihomoVpnService::class.java, start).create().startCommand(0, 1)
        assertEquals("mode: rule" to ShadowVpnBuilder.lastTun!!.app.fd, Mihomo.running)
        assertEquals(listOf(pkg), ShadowVpnBuilder.lastTun!!.allowedApps)
        assertTrue(lastState())

        // Of the stop intents queued, the first is the mihomo one, and it is delivered to the same
        // instance.
        activity.stopJarviceVpn()
        service.withIntent(shadowOf(activity).nextStartedService).startCommand(0, 2)
        assertNull(Mihomo.running)
        assertFalse(lastState())
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun disconnectKeepsTheToggleOffUntilTheStateIsReadAgain() {
        launch()
        loadLink()
        connect()

        // Switching off sends both stop actions, mihomo's first.
        toggle.performClick()
        val stops = listOf(shadowOf(activity).nextStartedService, shadowOf(activity).nextStartedService).map { it.action }
        assertEquals(listOf("com.example.jarvice.vpn.MIHOMO_STOP", "com.example.jarvice.vpn.STOP"), stops)
        // A late report from a service still shutting down leaves the toggle off.
        VpnStateStore(context).saveConnected("nl-1")
        sendState(true)
        toggle.assertIsOff()

        // Moving the main looper on by 1800 ms is enough for the state to be read again, and
        // because VpnStateStore still says connected to nl-1 the toggle comes back on.
        ShadowLooper.idleMainLooper(1800, TimeUnit.MILLISECONDS)
        compose.waitForIdle()
        toggle.assertIsOn()
    }

    @Test
    fun stateBroadcastsReachTheToggleAndTheServer() {
        launch()
        loadLink()
        // A stored de-1 plus a connected broadcast turns the toggle on and moves the selection to
        // Germany, although Netherlands was the default after loading.
        VpnStateStore(context).saveConnected("de-1")
        sendState(true)
        toggle.assertIsOn()
        compose.onNodeWithText("Германия", substring = true).assertIsSelected()

        // The store is cleared before the broadcast, so the state read on receipt says
        // disconnected.
        VpnStateStore(context).saveDisconnected()
        sendState(false)
        toggle.assertIsOff()
    }
}
