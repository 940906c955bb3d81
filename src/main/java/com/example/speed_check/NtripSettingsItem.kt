/*
 * Shows the NTRIP connection settings as one lazy-list item: a server picker, five editable text
 * fields and a connect button. All values live in MutableState objects that the caller creates and
 * remembers, and the composables here only read and write them. Picking a server in the dropdown
 * overwrites the five fields, either from the preset or from the view model's saved manual values.
 * While the manual entry is selected, each edit is also pushed to the view model. The connect
 * button passes the current field values to the view model, so it uses whatever the fields show at
 * the moment of the click.
 */
package com.example.speed_check

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Holds no state of its own; every MutableState passed in is owned by the caller, so edits made
 * here are seen by the caller and survive recomposition only as long as the caller keeps
 * remembering them.
 */
class NtripSettingsItem(
    private val viewModel: MainViewModel,
    private val context: Context,
    private val expanded: MutableState<Boolean>,
    private val selectedServer: MutableState<NtripServerConfig>,
    private val servers: List<NtripServerConfig>,
    private val host: MutableState<String>,
    private val port: MutableState<String>,
    private val mount: MutableState<String>,
    private val userName: MutableState<String>,
    private val password: MutableState<String>
) {
    // Called inside a LazyColumn item as NtripSettingsItem(...)(this).
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        HorizontalDivider(modifier = Modifier.padding(vertical = 24.dp))
        Text(t("NTRIP Settings", "NTRIP \uc124\uc815", viewModel), style = MaterialTheme.typography.titleLarge)

        // Server Selection Dropdown
        Box(modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp), contentAlignment = Alignment.TopStart) {
            // Opening is done by flipping the shared flag; the DropdownMenu below reads the same
            // flag, and both dismissal and item clicks reset it to false.
            OutlinedButton(onClick = { expanded.value = true }, modifier = Modifier.fillMaxWidth()) {
                OutlinedButtonContent(viewModel, selectedServer)
            }
            DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
                DropdownMenuContent(
                    servers,
                    viewModel,
                    context,
                    selectedServer,
                    host,
                    port,
                    mount,
                    userName,
                    password,
                    expanded
                )
            }
        }

        // Editable fields for NTRIP details
        OutlinedTextField(value = host.value, onValueChange = {host.value = it;
            if (selectedServer.value.name == "User (Manual)")
            {
                viewModel.updateManualSetting(context, host.value, port.value, mount.value, userName.value, password.value)
            }
            }, label = { Text("Host") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = port.value, onValueChange = {port.value = it;
            if (selectedServer.value.name == "User (Manual)")
            {
                viewModel.updateManualSetting(context, host.value, port.value, mount.value, userName.value, password.value)
            }
            }, label = { Text("Port") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = mount.value, onValueChange = {mount.value = it;
            if (selectedServer.value.name == "User (Manual)")
            {
                viewModel.updateManualSetting(context, host.value, port.value, mount.value, userName.value, password.value)
            }
            }, label = { Text("Mount Point") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = userName.value, onValueChange = {userName.value = it;
            if (selectedServer.value.name == "User (Manual)")
            {
                viewModel.updateManualSetting(context, host.value, port.value, mount.value, userName.value, password.value)
            }
            }, label = { Text("User Name") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = password.value, onValueChange = {password.value = it;
            if (selectedServer.value.name == "User (Manual)")
            {
                viewModel.updateManualSetting(context, host.value, port.value, mount.value, userName.value, password.value)
            }
            }, label = { Text("Password") }, modifier = Modifier.fillMaxWidth())

        // An empty or non-numeric port cannot reach connectNtrip as a parse error: for example
        // "21o1" or "" gives null from toIntOrNull and falls back to 2101, while "2102" is passed
        // as 2102.
        Button(
            onClick = {
                viewModel.connectNtrip(
                    host.value,
                    port.value.toIntOrNull() ?: 2101,
                    mount.value,
                    userName.value,
                    password.value
                )
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp),
            enabled = !viewModel.isNtripConnected && viewModel.isBluetoothConnected // Enabled while Bluetooth is connected and NTRIP is not
        ) {
            ConnectButtonContent(viewModel)
        }
    }
}

/**
 * Used as the dropdown button's label: the selected server's name followed by a drop-down arrow,
 * whose accessibility text comes from t with the view model.
 */
@Composable
fun OutlinedButtonContent(viewModel: MainViewModel, selectedServer: MutableState<NtripServerConfig>) {
    Text(selectedServer.value.name)
    Icon(Icons.Default.ArrowDropDown, contentDescription = t("Select server", "서버 선택", viewModel))
}

// One item a server. Picking one selects it, remembers it as the last preset and fills the five
// fields from the preset, or for the manual entry from the saved manual values.
@Composable
fun DropdownMenuContent(
    servers: List<NtripServerConfig>,
    viewModel: MainViewModel,
    context: Context,
    selectedServer: MutableState<NtripServerConfig>,
    host: MutableState<String>,
    port: MutableState<String>,
    mount: MutableState<String>,
    userName: MutableState<String>,
    password: MutableState<String>,
    expanded: MutableState<Boolean>
) {
    // Items appear in list order, and an empty list yields an empty menu. Each click writes all
    // five fields in one pass, so no field keeps a value from the previously chosen server.
    servers.forEach { server ->
        DropdownMenuItem(text = { Text(server.name) }, onClick = {
            selectedServer.value = server
            viewModel.setPreset(context, server.name)
            val manual = server.name == "User (Manual)"
            host.value = if (manual) viewModel.manualHost else server.host
            port.value = if (manual) viewModel.manualPort else server.port.toString()
            mount.value = if (manual) viewModel.manualMount else server.mount
            userName.value = if (manual) viewModel.manualUser else server.defaultUser
            password.value = if (manual) viewModel.manualPass else server.defaultPass
            expanded.value = false
        })
    }
}

/**
 * Because the button is disabled while NTRIP is connected, the connected label is what shows on
 * the disabled button.
 */
@Composable
fun ConnectButtonContent(viewModel: MainViewModel) {
    Text(if (viewModel.isNtripConnected) t("Connected", "연결됨", viewModel) else t("Connect", "연결 하기", viewModel))
}

// The EQUIPMENT destination: the NTRIP settings item with the same presets as Settings.
@Composable
fun EquipmentScreen(viewModel: MainViewModel) {
    val context = LocalContext.current
    // Built once per composition lifetime by remember, so ntripPresets is not called again on
    // recomposition.
    val presets = remember { ntripPresets(viewModel) }
    val expanded = remember { mutableStateOf(false) }
    // Restores the last used preset by name; if no preset matches, it takes the first one, so
    // presets must not be empty.
    val selectedServer = remember { mutableStateOf(presets.find { it.name == viewModel.lastPresetName } ?: presets[0]) }
    // These reads affect only the first composition: each remember below captures its initial
    // value once. Later changes come from the dropdown's onClick, not from recomputing here.
    val server = selectedServer.value
    val manual = server.name == "User (Manual)"
    val host = remember { mutableStateOf(if (manual) viewModel.manualHost else server.host) }
    val port = remember { mutableStateOf(if (manual) viewModel.manualPort else server.port.toString()) }
    val mount = remember { mutableStateOf(if (manual) viewModel.manualMount else server.mount) }
    val userName = remember { mutableStateOf(if (manual) viewModel.manualUser else server.defaultUser) }
    val password = remember { mutableStateOf(if (manual) viewModel.manualPass else server.defaultPass) }

    LazyColumn(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        // The item's LazyItemScope is handed to invoke as this; a new NtripSettingsItem is created
        // on each recomposition, which costs little because all state it refers to is remembered
        // above.
        item { NtripSettingsItem(viewModel, context, expanded, selectedServer, presets, host, port, mount, userName, password)(this) }
    }
}
