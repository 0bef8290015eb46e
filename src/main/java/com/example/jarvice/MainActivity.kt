/*
 * Hosts the Compose screen for loading a subscription, picking a server, starting or stopping the
 * VPN tunnel, installing app updates and pairing a TV. onCreate builds the stores and API client,
 * then setContent keeps the UI state in remembered holders that local functions and activity-level
 * helpers write through. Subscription links can come from the launching intent, the saved store,
 * the clipboard, a QR scan or onNewIntent via incomingSubscriptionUrls, and every link is
 * normalized before it is loaded. A VPN start goes through VpnService.prepare: when consent is
 * needed, the arguments wait in the pending fields until vpnPermissionLauncher returns. Connection
 * state combines VpnStateStore, a broadcast receiver that is live only between onStart and onStop,
 * and a ConnectivityManager check.
 */
package com.example.jarvice

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.example.jarvice.apps.AppSelectionStore
import com.example.jarvice.subscription.ConnectionProfile
import com.example.jarvice.subscription.DeviceIdentityStore
import com.example.jarvice.subscription.ServerInfo
import com.example.jarvice.subscription.ServerSelectionStore
import com.example.jarvice.subscription.SubscriptionApi
import com.example.jarvice.subscription.SubscriptionExpiryScheduler
import com.example.jarvice.subscription.SubscriptionOverview
import com.example.jarvice.subscription.SubscriptionStore
import com.example.jarvice.update.AppUpdate
import com.example.jarvice.update.AppUpdateInstaller
import com.example.jarvice.vpn.JarviceVpnService
import com.example.jarvice.vpn.MihomoVpnService
import com.example.jarvice.vpn.SingBoxManager
import com.example.jarvice.vpn.VpnStateStore
import io.nekohasekai.libbox.Libbox
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * The result is ignored: notifications are only asked for, and the app carries on whether or
     * not they are granted.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    /**
     * Assigned in onCreate before setContent runs, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var store: SubscriptionStore
    internal lateinit var api: SubscriptionApi
    internal lateinit var serverSelectionStore: ServerSelectionStore
    private lateinit var deviceIdentityStore: DeviceIdentityStore
    private lateinit var appSelectionStore: AppSelectionStore
    internal lateinit var vpnStateStore: VpnStateStore

    /**
     * With no replay, a URL emitted while nothing is collecting is discarded. The one-slot buffer
     * lets tryEmit from onNewIntent succeed without suspending while the collector is busy.
     */
    internal val incomingSubscriptionUrls = MutableSharedFlow<String>(extraBufferCapacity = 1)

    /**
     * Carries connected/disconnected flags from the broadcast receiver and from onStart, with the
     * same one-slot buffer so tryEmit does not suspend.
     */
    internal val vpnStateEvents = MutableSharedFlow<Boolean>(extraBufferCapacity = 1)

    private val vpnStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The receiver is registered only for this action, but the check also covers a null
            // intent.
            if (intent?.action != "com.example.jarvice.vpn.STATE_CHANGED") return
            // If the extra is missing, the state reads as disconnected.
            val isConnected = intent.getBooleanExtra("connected", false)
            vpnStateEvents.tryEmit(isConnected)
        }
    }

    /**
     * Lets register and unregister run more than once in a row without registering twice or
     * unregistering a receiver that is not registered.
     */
    private var vpnStateReceiverRegistered = false

    /**
     * Set only when the system consent screen has to be shown. It runs after a successful start
     * and is cleared whatever the result.
     */
    internal var onVpnPermissionGranted: (() -> Unit)? = null

    /**
     * Holds the built config while the consent screen is open; null means no start is waiting.
     */
    internal var pendingVpnConfig: String? = null

    internal var pendingAllowedApps: ArrayList<String> = ArrayList()

    internal var pendingServerId: String = ""

    /**
     * Passed to startJarviceVpn: "mihomo" selects MihomoVpnService, and any other value selects
     * JarviceVpnService.
     */
    internal var pendingVpnCore: String = "sing_box"

    internal val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val config = pendingVpnConfig
        // Starts only if the user approved and a config is still waiting. On cancel nothing
        // starts, but the pending state is still cleared below.
        if (result.resultCode == RESULT_OK && !config.isNullOrBlank()) {
            startJarviceVpn(
                config,
                pendingAllowedApps,
                pendingServerId,
                pendingVpnCore
            )
            onVpnPermissionGranted?.invoke()
        }
        // Cleared on every result so a later consent result cannot reuse a stale config or
        // callback.
        pendingVpnConfig = null
        onVpnPermissionGranted = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Asked before the UI is built, so the prompt can appear on first launch.
        requestNotificationPermissionIfNeeded()

        // init SingBox
        SingBoxManager.init(this)

        store = SubscriptionStore(this)
        serverSelectionStore = ServerSelectionStore(applicationContext)
        deviceIdentityStore = DeviceIdentityStore(applicationContext)
        // deviceIdentityStore has to exist before this line because the API client is built with
        // it.
        api = SubscriptionApi(deviceIdentityStore)
        // Called on every onCreate, so the expiry job is scheduled each time the activity is
        // created.
        SubscriptionExpiryScheduler.schedule(applicationContext)
        appSelectionStore = AppSelectionStore(applicationContext)
        vpnStateStore = VpnStateStore(applicationContext)

        // Logging the version also tests that the native library loads; a caught exception is only
        // logged, and startup continues.
        try {
            Log.d("JarviceLibbox", "libbox version: ${Libbox.version()}")
        } catch (e: Exception) {
            Log.e("JarviceLibbox", "libbox error", e)
        }

        setContent {
            // Each state comes as a holder plus a delegated var: the holder is passed to helper
            // functions so they can write it, and the var is used in this block.
            val subscriptionUrlState = remember { mutableStateOf("") }
            var subscriptionUrl by subscriptionUrlState
            val overviewState = remember { mutableStateOf<SubscriptionOverview?>(null) }
            var overview by overviewState
            val profilesState = remember { mutableStateOf<List<ConnectionProfile>>(emptyList()) }
            var profiles by profilesState
            val serversState = remember { mutableStateOf<List<ServerInfo>>(emptyList()) }
            var servers by serversState
            val isLoadingState = remember { mutableStateOf(false) }
            var isLoading by isLoadingState
            val errorMessageState = remember { mutableStateOf("") }
            var errorMessage by errorMessageState
            val statusMessageState = remember { mutableStateOf("") }
            var statusMessage by statusMessageState

            val appUpdateState = remember { mutableStateOf<AppUpdate?>(null) }
            var appUpdate by appUpdateState
            val showUpdateDialogState = remember { mutableStateOf(false) }
            var showUpdateDialog by showUpdateDialogState

            // Plain remember, so download progress is lost when the activity is recreated, unlike
            // the rememberSaveable scanner and stopping flags.
            var isDownloadingUpdate by remember { mutableStateOf(false) }
            var downloadProgress by remember { mutableFloatStateOf(0f) }

            var showQrScanner by rememberSaveable { mutableStateOf(false) }
            val showTvScannerState = rememberSaveable { mutableStateOf(false) }
            var showTvScanner by showTvScannerState
            // Not saveable; it is filled again by the resume check and by vpnStateEvents.
            val vpnConnectedState = remember { mutableStateOf(false) }
            var vpnConnected by vpnConnectedState
            val isStoppingVpnState = rememberSaveable { mutableStateOf(false) }
            var isStoppingVpn by isStoppingVpnState

            val lifecycleOwner = LocalLifecycleOwner.current

            // Keyed on the lifecycle owner; the observer is removed on dispose so an old owner
            // does not keep calling into stale state.
            DisposableEffect(lifecycleOwner) {
                val observer = LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_RESUME) {
                        // Перепроверяем состояние VPN вскоре после возврата в приложение
                        Handler(Looper.getMainLooper()).postDelayed({
                            // While a stop is in progress the check is skipped, so a tunnel that
                            // is still shutting down is not shown as connected. Otherwise the
                            // state is connected if the store says so or any VPN-transport network
                            // exists.
                            if (!isStoppingVpn) {
                                vpnConnected = vpnStateStore.isConnected() || isJarviceVpnActive()
                            }
                            Log.e("JarviceVPN", "resume vpnConnected=$vpnConnected")
                        }, 700L)
                    }
                }

                lifecycleOwner.lifecycle.addObserver(observer)

                onDispose {
                    lifecycleOwner.lifecycle.removeObserver(observer)
                }
            }

            val selectedServerIdState = remember { mutableStateOf("") }
            var selectedServerId by selectedServerIdState
            var downloadedMb by remember { mutableStateOf(0.0) }
            var totalMb by remember { mutableStateOf(0.0) }

            fun refreshServerPings() {
                val currentProfiles = profiles
                // With no profiles the server list is left as it is and only an error is shown.
                if (currentProfiles.isEmpty()) {
                    errorMessage = "Сначала загрузите подписку"
                    return
                }
                // Every server shows a placeholder first. Then one child coroutine per profile
                // pings in parallel, each writing its result into serversState.
                servers = servers.map { it.copy(ping = "Проверка...") }
                lifecycleScope.launch {
                    currentProfiles.forEach { profile ->
                        launch {
                            pingServer(profile, serversState)
                        }
                    }
                }
            }

            // Normalizes the link, clears the old results and hands the work to the activity-level
            // loadSubscription. The this@MainActivity qualifier picks that function, not this
            // local one of the same name.
            fun loadSubscription(rawUrl: String) {
                val url = normalizeSubscriptionUrl(rawUrl)
                if (url.isNullOrBlank()) {
                    errorMessage = "Некорректная ссылка подписки Jarvice"
                    return
                }
                // The old overview, profiles and servers are cleared so nothing stale shows during
                // the load. isLoadingState is passed on so the helper can end the loading state.
                isLoading = true
                errorMessage = ""
                overview = null
                profiles = emptyList()
                servers = emptyList()
                lifecycleScope.launch {
                    this@MainActivity.loadSubscription(
                        lifecycleScope,
                        url,
                        profilesState,
                        serversState,
                        selectedServerIdState,
                        errorMessageState,
                        overviewState,
                        statusMessageState,
                        isLoadingState
                    )
                }
            }

            fun requestVpnPermissionAndStart() {
                // Uses the profile whose id matches selectedServerId, or else the first profile.
                // For example, an empty selectedServerId falls back to the first profile.
                val profile = profiles.firstOrNull { it.id == selectedServerId } ?: profiles.firstOrNull()
                if (profile == null) {
                    errorMessage = "Сначала загрузите подписку в настройках"
                    return
                }
                val serverId = profile.id
                isLoading = true
                errorMessage = ""
                lifecycleScope.launch {
                    try {
                        val config = api.buildConfig(profile)
                        val allowedApps = ArrayList(appSelectionStore.getAllowedApps())
                        // prepare returns null when the app already holds VPN consent; otherwise
                        // it returns the intent for the system consent screen.
                        val prepareIntent = VpnService.prepare(this@MainActivity)
                        if (prepareIntent != null) {
                            // The start arguments are kept for vpnPermissionLauncher.
                            // pendingVpnCore is not set here and keeps its current value.
                            pendingVpnConfig = config
                            pendingAllowedApps = allowedApps
                            pendingServerId = serverId
                            // vpnConnected becomes true only if the launcher result is approved
                            // and the start is issued.
                            onVpnPermissionGranted = { vpnConnected = true }
                            vpnPermissionLauncher.launch(prepareIntent)
                        } else {
                            // vpnConnected is set as soon as the start is requested; the resume
                            // check and the state events correct it later.
                            startJarviceVpn(config, allowedApps, serverId, pendingVpnCore)
                            vpnConnected = true
                        }
                    } catch (e: Exception) {
                        // An exception with no message shows an empty error.
                        errorMessage = e.message.orEmpty()
                    } finally {
                        // On the consent path this runs right after the consent screen is
                        // launched, not after the user answers.
                        isLoading = false
                    }
                }
            }

            // The constant key means this runs once for as long as the composition lives.
            LaunchedEffect("vpn-state") {
                observeVpnState(this@MainActivity, vpnConnectedState, selectedServerIdState, isStoppingVpnState)
            }

            LaunchedEffect(Unit) {
                // A deep link in the launching intent takes precedence over the saved URL.
                val initialUrl = parseSubscriptionIntent(intent) ?: store.getSubscriptionUrl()
                if (!initialUrl.isNullOrBlank()) {
                    subscriptionUrl = initialUrl
                    loadSubscription(initialUrl)
                }

                try {
                    // Update-check failures are swallowed so they cannot stop the collect below
                    // from starting.
                    checkForUpdate(this@MainActivity, appUpdateState, showUpdateDialogState)
                } catch (_: Exception) {
                }

                // collect never returns, so it keeps this effect alive; nothing after it in this
                // block would ever run.
                incomingSubscriptionUrls.collect { url ->
                    subscriptionUrl = url
                    loadSubscription(url)
                }
            }

            // Runs on every change to the field, including typing. It loads only when nothing is
            // loaded, nothing is loading and the text normalizes: a valid link typed into an empty
            // screen loads once, and later edits do not reload while an overview is shown.
            LaunchedEffect(subscriptionUrl) {
                val url = subscriptionUrl
                if (overview == null && !isLoading && normalizeSubscriptionUrl(url) != null) {
                    loadSubscription(url)
                }
            }

            if (showUpdateDialog && appUpdate != null) {
                AlertDialog(
                    onDismissRequest = { showUpdateDialog = false },
                    confirmButton = {
                        TextButton(
                            onClick = {
                                lifecycleScope.launch {
                                    // Reads the update at click time; if it has been cleared
                                    // since, nothing happens.
                                    val update = appUpdate ?: return@launch
                                    isDownloadingUpdate = true
                                    downloadProgress = 0f
                                    try {
                                        AppUpdateInstaller.downloadAndInstall(this@MainActivity, update) { downloaded, total ->
                                            downloadedMb = downloaded / 1_048_576.0
                                            totalMb = total / 1_048_576.0
                                            // A total of zero or less gives progress 0 instead of
                                            // dividing by zero.
                                            downloadProgress = if (total > 0) downloaded.toFloat() / total else 0f
                                        }
                                    } finally {
                                        // Re-enables the button even when the download fails; the
                                        // exception still propagates out of the coroutine.
                                        isDownloadingUpdate = false
                                    }
                                }
                            },
                            enabled = !isDownloadingUpdate
                        ) {
                            Text(if (isDownloadingUpdate) "Загрузка..." else "Скачать")
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { showUpdateDialog = false }) {
                            Text("Позже")
                        }
                    },
                    title = {
                        Text("Обновление")
                    },
                    text = {
                        Column {
                            Text(appUpdate?.message ?: "")
                            if (isDownloadingUpdate) {
                                Spacer(modifier = Modifier.height(16.dp))
                                LinearProgressIndicator(
                                    progress = { downloadProgress },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(8.dp)
                                )
                                Spacer(modifier = Modifier.height(8.dp))
                                // If the total size is unknown, only the percentage is shown, and
                                // it stays at 0 because progress needs a positive total.
                                val progressText = if (totalMb > 0.0) {
                                    "${(downloadProgress * 100f).toInt()}% · ${"%.1f".format(downloadedMb)} / ${"%.1f".format(totalMb)} MB"
                                } else {
                                    "${(downloadProgress * 100f).toInt()}%"
                                }
                                Text(progressText)
                            }
                        }
                    }
                )
            }

            // Arguments are positional, so the callbacks must stay in the order of MainScreen's
            // parameters.
            MainScreen(
                subscriptionUrl,
                { subscriptionUrl = it },
                { showQrScanner = true },
                { showTvScanner = true },
                { pastedUrl ->
                    val normalized = normalizeSubscriptionUrl(pastedUrl)
                    // Pasted text is loaded only if it normalizes to a subscription link;
                    // otherwise only an error is shown.
                    if (!normalized.isNullOrBlank()) {
                        subscriptionUrl = normalized
                        loadSubscription(normalized)
                    } else {
                        errorMessage = "В буфере нет корректной ссылки подписки Jarvice"
                    }
                },
                overview,
                servers,
                isLoading,
                errorMessage,
                statusMessage,
                vpnConnected,
                selectedServerId,
                { serverId ->
                    selectedServerId = serverId
                    // The UI shows the selection at once; saving it runs in the background.
                    lifecycleScope.launch {
                        saveSelectedServerId(this@MainActivity, serverId)
                    }
                },
                { loadSubscription(subscriptionUrl) },
                {
                    // Clears the stopping flag before a start so the resume check is not
                    // suppressed by an earlier stop.
                    isStoppingVpn = false
                    requestVpnPermissionAndStart()
                },
                {
                    // Marks a stop in progress so the resume check cannot flip the state back. The
                    // store is set to disconnected before both services are told to stop.
                    isStoppingVpn = true
                    vpnConnected = false
                    vpnStateStore.saveDisconnected()
                    stopJarviceVpn()
                    // Даём сервисам время остановиться, затем перечитываем реальное состояние
                    Handler(Looper.getMainLooper()).postDelayed({
                        isStoppingVpn = false
                        // After 1800 ms the real state is read again; a VPN network that still
                        // exists makes the screen show connected again.
                        vpnConnected = vpnStateStore.isConnected() || isJarviceVpnActive()
                    }, 1800L)
                },
                { refreshServerPings() },
                {
                    lifecycleScope.launch {
                        checkForUpdate(this@MainActivity, appUpdateState, showUpdateDialogState)
                    }
                },
                {
                    // The VPN is stopped along with the subscription, so no tunnel keeps running
                    // without a subscription.
                    lifecycleScope.launch {
                        // The store is marked disconnected before the clear; vpnConnectedState is
                        // passed so clearSubscription can update the screen.
                        vpnStateStore.saveDisconnected()
                        clearSubscription(
                            this@MainActivity,
                            subscriptionUrlState,
                            overviewState,
                            profilesState,
                            serversState,
                            selectedServerIdState,
                            errorMessageState,
                            vpnConnectedState
                        )
                    }
                }
            )

            if (showQrScanner) {
                QrScannerScreen(
                    { rawValue ->
                        showQrScanner = false
                        val normalized = normalizeSubscriptionUrl(rawValue)
                        if (!normalized.isNullOrBlank()) {
                            subscriptionUrl = normalized
                            loadSubscription(normalized)
                        } else {
                            errorMessage = "В QR-коде нет корректной ссылки подписки Jarvice"
                        }
                    },
                    { showQrScanner = false }
                )
            }

            if (showTvScanner) {
                QrScannerScreen(
                    { rawValue ->
                        Log.e("TvPairing", "TV scanner rawValue=$rawValue")
                        showTvScanner = false
                        val value = rawValue.trim()
                        // Код берётся из параметра "code" или из пути ссылки сопряжения
                        val code = runCatching { Uri.parse(value).getQueryParameter("code") }
                            .getOrNull()
                            ?.trim()
                            ?.takeIf { it.isNotBlank() }
                            ?: value
                                .removePrefix("jarvice-tv://pair/")
                                .removePrefix("https://provider.example/tv-pair/")
                                .removePrefix("https://mirror.example/tv-pair/")
                                .removePrefix("http://provider.example/tv-pair/")
                                .removePrefix("http://mirror.example/tv-pair/")
                                .substringBefore("?")
                                .trim()
                        Log.e("TvPairing", "TV scanner parsedCode=$code")
                        // A blank code only sets an error, because the scanner has already closed.
                        if (code.isBlank()) {
                            errorMessage = "Некорректный QR-код телевизора"
                        } else {
                            lifecycleScope.launch {
                                sendSubscriptionToTv(
                                    code,
                                    this@MainActivity,
                                    subscriptionUrlState,
                                    errorMessageState,
                                    showTvScannerState
                                )
                            }
                        }
                    },
                    { showTvScanner = false }
                )
            }
        }
    }

    /**
     * The receiver listens only while the activity is started. Emitting the stored state catches
     * changes made while the activity was stopped; the guard reads vpnStateStore only once it has
     * been assigned.
     */
    override fun onStart() {
        super.onStart()
        registerVpnStateReceiver()
        if (::vpnStateStore.isInitialized) {
            vpnStateEvents.tryEmit(vpnStateStore.isConnected())
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent see the new one. The parsed URL goes to the
        // collector in the LaunchedEffect, or is dropped if it is invalid.
        setIntent(intent)
        parseSubscriptionIntent(intent)?.let { incomingSubscriptionUrls.tryEmit(it) }
    }

    override fun onStop() {
        unregisterVpnStateReceiver()
        super.onStop()
    }

    private fun registerVpnStateReceiver() {
        if (vpnStateReceiverRegistered) return

        val filter = IntentFilter("com.example.jarvice.vpn.STATE_CHANGED")
        // From API 33, RECEIVER_NOT_EXPORTED keeps other apps from sending this broadcast to the
        // receiver; older versions use the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(vpnStateReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(vpnStateReceiver, filter)
        }
        vpnStateReceiverRegistered = true
    }

    private fun unregisterVpnStateReceiver() {
        if (!vpnStateReceiverRegistered) return
        // A failed unregister is ignored, and the flag is reset anyway so the next onStart
        // registers again.
        try {
            unregisterReceiver(vpnStateReceiver)
        } catch (e: Exception) {
        }
        vpnStateReceiverRegistered = false
    }

    internal fun startJarviceVpn(
        config: String,
        allowedApps: ArrayList<String>,
        serverId: String,
        core: String
    ) {
        Log.d("JarviceVPN", "startJarviceVpn core=$core")

        // The two services take different intents. The mihomo one gets no action or server id and
        // uses the plain keys "config" and "allowed_apps". The other uses the namespaced START
        // action and extras. These keys must match what each service reads.
        if (core == "mihomo") {
            Log.e("JarviceVPN", "Mihomo core selected, starting service")
            Log.e("JarviceMihomoConfig", "mihomo config generated, length=${config.length}")

            val intent = Intent(this, MihomoVpnService::class.java).apply {
                putExtra("config", config)
                putStringArrayListExtra("allowed_apps", allowedApps)
            }

            startService(intent)
            return
        }

        val intent = Intent(this, JarviceVpnService::class.java).apply {
            action = "com.example.jarvice.vpn.START"
            putExtra("com.example.jarvice.vpn.EXTRA_CONFIG", config)
            putExtra("com.example.jarvice.vpn.EXTRA_SERVER_ID", serverId)
            putStringArrayListExtra("com.example.jarvice.vpn.EXTRA_ALLOWED_APPS", allowedApps)
        }

        startService(intent)
    }

    internal fun stopJarviceVpn() {
        // Останавливаем оба ядра: любое из них может держать android.net.VpnService.
        try {
            // startService can throw, for example when the app may not start services from the
            // background. Each stop has its own try, so a failure on one core does not skip the
            // other.
            val stopMihomoIntent = Intent(this, MihomoVpnService::class.java).apply {
                action = "com.example.jarvice.vpn.MIHOMO_STOP"
            }
            startService(stopMihomoIntent)
            Log.e("JarviceVPN", "mihomo ACTION_STOP requested")
        } catch (error: Exception) {
            Log.e("JarviceVPN", "failed to send mihomo ACTION_STOP", error)
        }

        try {
            val stopSingBoxIntent = Intent(this, JarviceVpnService::class.java).apply {
                action = "com.example.jarvice.vpn.STOP"
            }
            startService(stopSingBoxIntent)
            Log.e("JarviceVPN", "sing-box ACTION_STOP requested")
        } catch (error: Exception) {
            Log.e("JarviceVPN", "failed to send sing-box ACTION_STOP", error)
        }
    }

    private fun requestNotificationPermissionIfNeeded() {
        // Below Android 13, posting notifications needs no runtime permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Accepts only https, the single allowed host (compared case-insensitively) and a first path
     * segment of 8 to 128 letters, digits, "_" or "-". The result is rebuilt from the host and
     * that id alone, so an uppercase scheme, extra path segments, a port, a query or a fragment
     * are all dropped.
     */
    private fun normalizeSubscriptionUrl(rawValue: String): String? {
        val value = rawValue.trim()
        if (value.isBlank()) return null

        val parsed = try {
            Uri.parse(value)
        } catch (_: Throwable) {
            return null
        } ?: return null
        val scheme = parsed.scheme?.lowercase().orEmpty()
        val host = parsed.host?.lowercase().orEmpty()

        if (scheme != "https") return null
        if (host !in setOf("sub.provider.example")) return null
        val subscriptionId = parsed.pathSegments.firstOrNull()?.trim().orEmpty()
        // An id of 7 characters, or one containing ".", fails here and returns null.
        if (!subscriptionId.matches(Regex("^[A-Za-z0-9_-]{8,128}$"))) return null

        return "https://$host/$subscriptionId"
    }

    private fun isValidSubscriptionUrl(rawValue: String): Boolean {
        return normalizeSubscriptionUrl(rawValue) != null
    }

    private fun parseSubscriptionIntent(intent: Intent?): String? {
        val data = intent?.data ?: return null
        Log.d("JarviceDeepLink", "Intent data: $data")
        if (data.scheme != "jarvice") return null
        if (data.host != "add" && data.host != "subscription") return null

        val queryValue =
            data.getQueryParameter("url")
                ?: data.getQueryParameter("subscription_url")
                ?: data.getQueryParameter("link")

        // A query value that is present but fails normalization returns null without trying the
        // other forms.
        if (!queryValue.isNullOrBlank()) {
            return normalizeSubscriptionUrl(queryValue)
        }

        val withoutScheme =
            data.toString()
                .removePrefix("jarvice://add/")
                .removePrefix("jarvice://subscription/")
                .trim()

        if (withoutScheme.startsWith("https://")) {
            return normalizeSubscriptionUrl(withoutScheme)
        }

        val maybeId = data.pathSegments.firstOrNull()?.trim().orEmpty()
        if (maybeId.matches(Regex("^[A-Za-z0-9_-]{8,128}$"))) {
            return "https://sub.provider.example/$maybeId"
        }

        return null
    }

    internal fun isJarviceVpnActive(): Boolean {
        // Состояние VPN/TUN проверяем через ConnectivityManager.
        val cm = getSystemService(ConnectivityManager::class.java)
        // Any network that reports VPN transport makes this true.
        return cm.allNetworks.any { network ->
            val caps = cm.getNetworkCapabilities(network)
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        }
    }

}
