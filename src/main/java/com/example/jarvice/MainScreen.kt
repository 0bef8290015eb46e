/*
 * Lays out the app's single scrolling screen from values its caller passes in, and hands every
 * user action back through the lambdas. It keeps no state of its own apart from the scroll
 * position. The VPN switch, the link field and the server radio rows all show the caller's values,
 * so each one changes only after the caller updates what it passes. The loading, error, status and
 * expiry lines appear only when their values are set. The server rows come from servers, with
 * selectedServerId marking one of them.
 */
package com.example.jarvice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.unit.dp
import com.example.jarvice.subscription.ServerInfo
import com.example.jarvice.subscription.SubscriptionOverview

/**
 * The app's one screen. MainActivity holds every state; this shows it and reports each action.
 */
@Composable
fun MainScreen(
    subscriptionUrl: String,
    onSubscriptionUrlChange: (String) -> Unit,
    onScanQr: () -> Unit,
    onScanTv: () -> Unit,
    onPaste: (String) -> Unit,
    overview: SubscriptionOverview?,
    servers: List<ServerInfo>,
    isLoading: Boolean,
    errorMessage: String,
    statusMessage: String,
    vpnConnected: Boolean,
    selectedServerId: String,
    onSelectServer: (String) -> Unit,
    onLoad: () -> Unit,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
    onRefreshPings: () -> Unit,
    onCheckUpdate: () -> Unit,
    onClearSubscription: () -> Unit
) {
    // Read during composition so the paste button can take the clipboard's text at the moment it
    // is clicked.
    val clipboard = LocalClipboardManager.current
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            // Everything, the server rows included, sits in one scrollable Column, so a long
            // server list scrolls with the rest of the screen rather than in a list of its own.
            Column(
                Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text("Jarvice VPN", style = MaterialTheme.typography.headlineSmall)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(if (vpnConnected) "VPN подключён" else "VPN отключён", Modifier.weight(1f))
                    // The switch is driven by vpnConnected alone. Turning it on calls onConnect
                    // and turning it off calls onDisconnect, and it stays where it was until the
                    // caller passes the new state.
                    Switch(vpnConnected, { if (it) onConnect() else onDisconnect() })
                }
                OutlinedTextField(
                    subscriptionUrl,
                    onSubscriptionUrlChange,
                    Modifier.fillMaxWidth(),
                    label = { Text("Ссылка подписки") },
                    singleLine = true
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Disabled while isLoading is true, so no second load can start from this
                    // button until the caller clears the flag.
                    Button(onLoad, enabled = !isLoading) { Text("Загрузить") }
                    // An empty clipboard, or one holding no text, passes an empty string, so
                    // onPaste always gets a value.
                    OutlinedButton({ onPaste(clipboard.getText()?.text.orEmpty()) }) { Text("Вставить") }
                    OutlinedButton(onScanQr) { Text("QR") }
                }
                if (isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
                // Blank messages are hidden. An error and a status can show at the same time, the
                // error in the theme's error colour.
                if (errorMessage.isNotBlank()) Text(errorMessage, color = MaterialTheme.colorScheme.error)
                if (statusMessage.isNotBlank()) Text(statusMessage)
                // Shown only when an overview exists and its expiresAt isn't null, with the
                // provider's text as it came.
                overview?.expiresAt?.let { Text("Подписка действует до $it") }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Серверы", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                    TextButton(onRefreshPings) { Text("Проверить пинг") }
                }
                // Every server gets a row at once, because this is a plain loop and not a lazy
                // list. At most one row is selected: the one whose id equals selectedServerId, and
                // none when that id is empty or matches no server.
                servers.forEach { server ->
                    val selected = server.id == selectedServerId
                    // The whole row takes the click and reports the server's id. The selection
                    // moves only when the caller passes the new selectedServerId back.
                    Row(
                        Modifier.fillMaxWidth().selectable(selected, onClick = { onSelectServer(server.id) }),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A null onClick leaves the radio button only showing the state, while the
                        // row handles the click.
                        RadioButton(selected, null)
                        Text("${server.flag} ${server.name}", Modifier.weight(1f))
                        Text(server.ping)
                    }
                }
                OutlinedButton(onScanTv, Modifier.fillMaxWidth()) { Text("Отправить подписку на ТВ") }
                OutlinedButton(onCheckUpdate, Modifier.fillMaxWidth()) { Text("Проверить обновление") }
                TextButton(onClearSubscription, Modifier.fillMaxWidth()) { Text("Удалить подписку") }
            }
        }
    }
}
