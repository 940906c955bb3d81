/*
 * Two Compose screens share one MainViewModel. SettingsScreen writes the fields the rest of the
 * app reads: the WebSocket host, measurement rate, speed unit, language, JSON saving, screen-on,
 * the chosen Bluetooth device, and the NTRIP server chosen from a preset or typed by hand.
 * SpeedDashboard only reads that state (gps data, connection map, recommendation, history) and
 * redraws; a one-second clock lets it mark a fix as stale when data stops. The two meet in
 * speedUnit, whose exact strings choose the conversion, and activeRecommendation, which both
 * screens set. Small helpers supply the text fields, the fix-quality label and a great-circle
 * distance.
 */
package com.example.speed_check

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Haversine distance in metres between two points given in decimal degrees, on a sphere of radius
 * 6371000 m. One degree of latitude at the equator (0,0 to 1,0) gives dLat 0.017453 rad, a about
 * 7.615e-5, c about 0.017453 and about 111195 m. Identical points give a = 0 and a result of 0.
 */
fun calculateDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val r = 6371000.0 // Earth radius in meters
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    // a is the squared half-chord between the points. Latitude changes the result directly, while
    // the longitude term is scaled by the cosines of both latitudes, so the same longitude step
    // covers less ground away from the equator.
    val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLon / 2) * sin(dLon / 2)
    // atan2 of sqrt(a) and sqrt(1 - a) gives the central angle in radians, and multiplying by r
    // turns it into arc length.
    val c = 2 * atan2(sqrt(a), sqrt(1 - a))
    return r * c
}

// The NTRIP presets that Settings and Equipment offer.
fun ntripPresets(viewModel: MainViewModel): List<NtripServerConfig> =
    listOf(
        NtripServerConfig("RTS2", "rts2.ngii.go.kr", 2101, "mygps", "ngii", "VRS-RTCM32"),
        NtripServerConfig("RTS3", "rts3.ngii.go.kr", 2101, "mygps", "ngii", "VRS-RTCM32"),
        NtripServerConfig("MYGPS", "kr.icecors.com", 8686, "user1", "YOUR_PASSWORD", "GWACHEON"),
        // Placeholder for manual entry
        NtripServerConfig("User (Manual)", viewModel.manualHost, viewModel.manualPort.toIntOrNull() ?: 2101, viewModel.manualUser, viewModel.manualPass, viewModel.manualMount)
    )

/**
 * Thin wrapper over the Bluetooth material icon. A null contentDescription makes accessibility
 * services skip it, so the device name beside it carries the meaning.
 */
@Composable
fun BluetoothIcon(modifier: Modifier, tint: Color) {
    Icon(Icons.Default.Bluetooth, contentDescription = null, modifier = modifier, tint = tint)
}

/**
 * The opt-in allows Material 3 APIs that carry the experimental marker, such as the segmented
 * button rows below.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(viewModel: MainViewModel) {
    // The context is passed on to connect, setLanguage, the JSON directory lookup and shutdown.
    val context = LocalContext.current
    
    // Presets
    // Because of remember, this list is built once. The manual entry's values are copied from
    // the view model's manual fields at that moment and do not track later edits. The text
    // fields below read the manual fields directly instead.
    val presets = remember { ntripPresets(viewModel) }

    // Restores the preset chosen last time by matching its name. When lastPresetName matches no
    // preset, for example a name that no longer exists, the first preset in the list is used.
    var selectedServer by remember { 
        mutableStateOf(
            presets.find { it.name == viewModel.lastPresetName } ?: presets[0]
        ) 
    }
    // The five fields below are seeded only once from the chosen preset, or from the saved manual
    // values when the manual entry is chosen. After that, only the dropdown and the manual text
    // fields change them.
    var host by remember { 
        mutableStateOf(if (selectedServer.name == "User (Manual)") viewModel.manualHost else selectedServer.host) 
    }
    var port by remember { 
        mutableStateOf(if (selectedServer.name == "User (Manual)") viewModel.manualPort else selectedServer.port.toString()) 
    }
    var mount by remember { 
        mutableStateOf(if (selectedServer.name == "User (Manual)") viewModel.manualMount else selectedServer.mount) 
    }
    var ntripUser by remember { 
        mutableStateOf(if (selectedServer.name == "User (Manual)") viewModel.manualUser else selectedServer.defaultUser) 
    }
    var ntripPass by remember { 
        mutableStateOf(if (selectedServer.name == "User (Manual)") viewModel.manualPass else selectedServer.defaultPass) 
    }
    // Open state of the NTRIP preset menu. It is local to this screen and starts closed on each
    // visit.
    var ntripExpanded by remember { mutableStateOf(false) }
    // Shows or hides the paired-device list. It is remembered only while the screen is composed,
    // so the list is hidden again on return.
    var bluetoothExpanded by remember { mutableStateOf(false) }

    // The Bluetooth device rows are emitted as separate lazy items, and only while
    // bluetoothExpanded is true, so the list scrolls with the rest of the settings.
    LazyColumn(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        // 1. Interface & Server Info
        item {
            // Each keystroke writes straight into viewModel.wsHost. No separate apply step exists;
            // the value is read when connect is pressed.
            TextField(value = viewModel.wsHost, onValueChange = { viewModel.wsHost = it }, label = { Text(t("Server Address", "서버 주소", viewModel)) }, modifier = Modifier.fillMaxWidth())
            // Stays disabled while isConnected is true and then shows the connected label, so
            // connect cannot be started twice from here.
            Button(
                onClick = { viewModel.connect(context) },
                enabled = !viewModel.isConnected,
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)
            ) { Text(if (!viewModel.isConnected) t("Start GPS Service", "GPS 서비스 시작", viewModel) else t("Connected", "연결됨", viewModel)) }

            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(t("Measurement Hz", "측정 주파수", viewModel))
                Box {
                    // The rates are kept as strings. The chosen one is stored as-is in nmeaHz, and
                    // the menu's open flag lives in the view model rather than in local state.
                    val options = listOf("1", "5", "10", "20", "50")
                    TextButton(onClick = { viewModel.expandedHzDropdown = true }) { Text("${viewModel.nmeaHz} Hz") }
                    DropdownMenu(expanded = viewModel.expandedHzDropdown, onDismissRequest = { viewModel.expandedHzDropdown = false }) {
                        options.forEach { option ->
                            DropdownMenuItem(text = { Text("$option Hz") }, onClick = { viewModel.nmeaHz = option; viewModel.expandedHzDropdown = false })
                        }
                    }
                }
            }

            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(t("Display Unit", "표시 단위", viewModel))
                SingleChoiceSegmentedButtonRow {
                    // The exact strings "km/h" and "m/h" are compared in SpeedDashboard's speed
                    // conversion; any other value is converted as miles per hour there.
                    SegmentedButton(selected = viewModel.speedUnit == "km/h", onClick = { viewModel.speedUnit = "km/h" }, shape = SegmentedButtonDefaults.itemShape(index = 0, count = 2)) { Text("km/h") }
                    SegmentedButton(selected = viewModel.speedUnit == "m/h", onClick = { viewModel.speedUnit = "m/h" }, shape = SegmentedButtonDefaults.itemShape(index = 1, count = 2)) { Text("m/h") }
                }
            }

            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(t("Language", "언어", viewModel))
                SingleChoiceSegmentedButtonRow {
                    // setLanguage takes the context as well as the code, while the t calls on this
                    // screen receive the English and Korean texts together with the view model.
                    SegmentedButton(selected = viewModel.selectedLanguage == "EN", onClick = { viewModel.setLanguage(context, "EN") }, shape = SegmentedButtonDefaults.itemShape(index = 0, count = 2)) { Text("EN") }
                    SegmentedButton(selected = viewModel.selectedLanguage == "KR", onClick = { viewModel.setLanguage(context, "KR") }, shape = SegmentedButtonDefaults.itemShape(index = 1, count = 2)) { Text("KR") }
                }
            }

            // Save JSON Switch
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(t("Save to JSON file", "JSON 파일 저장", viewModel))
                // The flag flips directly on the view model, and the storage-location block below
                // follows it.
                Switch(checked = viewModel.saveToJson, onCheckedChange = { viewModel.saveToJson = it })
            }

            // Storage Path Display
            var directoryPath by remember(viewModel.saveToJson) { 
                // Keyed on saveToJson, so the directory is looked up again each time the switch
                // turns on, and it resets to an empty string when the switch turns off.
                mutableStateOf(if (viewModel.saveToJson) getJsonSaveDirectoryPath(context) else "") 
            }
            // The path text appears only while saving is on, which is also the only time
            // directoryPath is filled.
            if (viewModel.saveToJson) {
                Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    Text(
                        t("Storage Location:", "저장 위치:", viewModel), 
                        style = MaterialTheme.typography.labelSmall, 
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = directoryPath,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.padding(top = 2.dp).fillMaxWidth()
                    )
                }
            }
        }

        // 2. Bluetooth Section
        item {
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                // This switch only reveals the device list. It does not connect or disconnect any
                // device.
                Text(t("Bluetooth (External GPS)", "블루투스 (외부 GPS)", viewModel), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                Switch(
                    checked = bluetoothExpanded,
                    onCheckedChange = { bluetoothExpanded = it }
                )
            }
        }

        // The header and device rows are added as lazy items only when the switch is on, so a
        // closed section costs no list work.
        if (bluetoothExpanded) {
            item {
                Row(modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text(t("Paired Devices", "페어링된 기기", viewModel), style = MaterialTheme.typography.labelMedium)
                    // Refresh reloads the paired devices and then stores the first value of the
                    // recommendation pair, its title, in activeRecommendation. The dashboard's
                    // Apply button compares that field with the same title, so refreshing also
                    // marks the current recommendation as applied there.
                    TextButton(onClick = { viewModel.updatePairedDevices(); viewModel.activeRecommendation = viewModel.getBluetoothRecommendation().first }) {
                        Text(t("Refresh", "새로고침", viewModel), fontSize = 12.sp)
                    }
                }
            }
            
            // Iterates over a list copy of pairedDevices. A row counts as selected when its
            // address equals the selected device's address, so two objects for the same device
            // still match.
            items(viewModel.pairedDevices.toList()) { device ->
                val isSelected = viewModel.selectedBtDevice?.address == device.address
                // The 4 dp padding sits outside the highlight and the 8 dp padding inside the
                // click area. Consecutive rows stay apart, and the whole tinted box responds to
                // taps.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                        .background(if (isSelected) Color(0xFFBBDEFB) else Color.Transparent, RoundedCornerShape(4.dp))
                        .clickable { viewModel.selectedBtDevice = device }
                        .padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    BluetoothIcon(modifier = Modifier.size(18.dp), tint = if (isSelected) Color(0xFF1976D2) else MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.width(12.dp))
                    Column {
                        // Devices that report no name show as Unknown, with the address below to
                        // tell them apart.
                        Text(device.name ?: "Unknown", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                        Text(device.address, fontSize = 10.sp, color = Color.Gray)
                    }
                }
            }
        }

        // 3. NTRIP Section
        item {
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(t("NTRIP Corrections", "NTRIP 보정", viewModel), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // The switch shows the inverse of isStandalone: on means corrections are used.
                // Each toggle is saved at once through saveSettings.
                Switch(
                    checked = !viewModel.isStandalone,
                    onCheckedChange = { viewModel.isStandalone = !it; viewModel.saveSettings() }
                )
            }
            
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(t("Keep Screen On", "화면 켜기 유지", viewModel), modifier = Modifier.weight(1f))
                // Written and saved immediately, like the NTRIP switch above.
                Switch(checked = viewModel.keepScreenOn, onCheckedChange = { viewModel.keepScreenOn = it; viewModel.saveSettings() })
            }

            // NTRIP Config (Conditional)
            if (!viewModel.isStandalone) {

                // The Box anchors the dropdown menu to the button, so it opens beneath it.
                Box {
                    OutlinedButton(onClick = { ntripExpanded = true }, modifier = Modifier.fillMaxWidth()) {
                        Row(verticalAlignment = Alignment.CenterVertically) { Text(selectedServer.name); Icon(Icons.Default.ArrowDropDown, null) }
                    }
                    DropdownMenu(expanded = ntripExpanded, onDismissRequest = { ntripExpanded = false }) {
                        // Choosing the manual entry fills host, port, mount, user and password
                        // with the saved manual values. Any other preset overwrites all five with
                        // its own. Either choice is saved at once through saveSettings.
                        presets.forEach { server ->
                            DropdownMenuItem(text = { Text(server.name) }, onClick = {
                                selectedServer = server
                                viewModel.isManualNtrip = server.name == "User (Manual)"
                                viewModel.lastPresetName = server.name
                                viewModel.saveSettings()

                                if (server.name != "User (Manual)") {
                                    host = server.host
                                    port = server.port.toString()
                                    mount = server.mount
                                    ntripUser = server.defaultUser
                                    ntripPass = server.defaultPass
                                } else {
                                    host = viewModel.manualHost
                                    port = viewModel.manualPort
                                    mount = viewModel.manualMount
                                    ntripUser = viewModel.manualUser
                                    ntripPass = viewModel.manualPass
                                }
                                ntripExpanded = false
                            })
                        }
                    }
                }

                // Branches on the preset name string, so "User (Manual)" must match the manual
                // preset's name exactly, here and in the initial state and dropdown handlers.
                // Presets show read-only fields and the manual entry shows editable ones.
                if (selectedServer.name != "User (Manual)") {
                    ReadOnlyTextField(value = host, label = t("Server Host", "서버 호스트", viewModel))
                    ReadOnlyTextField(value = port, label = t("Server Port", "서버 포트", viewModel))
                    ReadOnlyTextField(value = mount, label = t("Source Mount", "소스 마운트", viewModel))
                    ReadOnlyTextField(value = ntripUser, label = t("NTRIP Username", "NTRIP 사용자명", viewModel))

                    // Declared inside this branch, so its remembered state belongs to this branch
                    // alone. Switching between a preset and the manual entry drops it, and the
                    // password is hidden again.
                    var passwordVisible by remember { mutableStateOf(false) }
                    // Read-only password field. Edits are ignored through the empty onValueChange,
                    // while the eye icon still toggles the mask.
                    TextField(
                        value = ntripPass,
                        onValueChange = { },
                        label = { Text(t("NTRIP Password", "NTRIP 비밀번호", viewModel)) },
                        modifier = Modifier.fillMaxWidth(),
                        readOnly = true,
                        visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                        colors = TextFieldDefaults.colors(
                            unfocusedContainerColor = Color.LightGray.copy(alpha = 0.5f),
                            disabledTextColor = Color.Black,
                            unfocusedTextColor = Color.Black
                        ),
                        trailingIcon = {
                            IconButton(onClick = { passwordVisible = !passwordVisible }) {
                                val icon = if (passwordVisible) Icons.Default.Visibility else Icons.Default.VisibilityOff
                                Icon(imageVector = icon, contentDescription = null)
                            }
                        }
                    )
                } else {
                    // Each edit updates both the local field, which the Connect button reads, and
                    // the matching manual field in the view model, which is used the next time the
                    // manual entry is chosen.
                    StandardTextField(label = t("Server Host", "서버 호스트", viewModel), value = host) { host = it; viewModel.manualHost = it }
                    StandardTextField(label = t("Server Port", "서버 포트", viewModel), value = port) { port = it; viewModel.manualPort = it }
                    StandardTextField(label = t("Source Mount", "소스 마운트", viewModel), value = mount) { mount = it; viewModel.manualMount = it }
                    StandardTextField(label = t("NTRIP Username", "NTRIP 사용자명", viewModel), value = ntripUser) { ntripUser = it; viewModel.manualUser = it }
                    
                    var passwordVisible by remember { mutableStateOf(false) }
                    // Same two-way update as the fields above. The icon also carries a spoken show
                    // or hide description that follows passwordVisible.
                    StandardTextField(
                        label = t("NTRIP Password", "NTRIP 비밀번호", viewModel), 
                        value = ntripPass,
                        onValueChange = { ntripPass = it; viewModel.manualPass = it },
                        visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                        trailingIcon = {
                            IconButton(onClick = { passwordVisible = !passwordVisible }) {
                                val icon = if (passwordVisible) Icons.Default.Visibility else Icons.Default.VisibilityOff
                                val description = if (passwordVisible) t("Hide password", "비밀번호 숨기기", viewModel) else t("Show password", "비밀번호 보기", viewModel)
                                Icon(imageVector = icon, contentDescription = description)
                            }
                        }
                    )
                }

                // The button's action, colour and label all depend on whether connectedDevices
                // contains "NTRIP". When it does, the button disconnects; otherwise it connects
                // with the five local fields.
                Button(
                    onClick = {
                        if (viewModel.connectedDevices.contains("NTRIP")) {
                            viewModel.disconnectExternalDevice("NTRIP")
                        } else {
                            // A port that does not parse as an integer falls back to 2101, so
                            // "abc" or an empty field connects on port 2101.
                            viewModel.connectNtrip(host, port.toIntOrNull() ?: 2101, mount, ntripUser, ntripPass)
                        }
                    },
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (viewModel.connectedDevices.contains("NTRIP")) Color.Red else MaterialTheme.colorScheme.primary
                    )
                ) { Text(if (viewModel.connectedDevices.contains("NTRIP")) t("Disconnect", "연결 해제", viewModel) else t("Connect", "연결 하기", viewModel)) }

                // Shows whatever text ntripStatus holds after the translated prefix.
                Text(t("Status: ", "상태: ", viewModel) + viewModel.ntripStatus, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.labelSmall)
            }
        }

        item {
            // Calls shutdown with the context. The rest of the app's teardown happens there, not
            // here.
            Button(
                onClick = { viewModel.shutdown(context) },
                modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color.Red)
            ) {
                Text(t("SHUTDOWN APP", "앱 완전 종료", viewModel), color = Color.White)
            }
        }
    }
}

/**
 * Shared editable single-line field in fixed colours. onValueChange comes last so callers can pass
 * it as a trailing lambda, and the placeholder is drawn only when it is non-empty.
 */
@Composable
fun StandardTextField(
    label: String, 
    value: String, 
    placeholder: String = "",
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailingIcon: @Composable (() -> Unit)? = null,
    onValueChange: (String) -> Unit
) {
    TextField(
        value = value, 
        onValueChange = onValueChange, 
        label = { Text(label) }, 
        modifier = Modifier.fillMaxWidth(),
        placeholder = { if (placeholder.isNotEmpty()) Text(placeholder, color = Color.Gray) },
        visualTransformation = visualTransformation,
        trailingIcon = trailingIcon,
        colors = TextFieldDefaults.colors(
            focusedIndicatorColor = Color(0xFF0056D2),
            unfocusedIndicatorColor = Color(0xFF0056D2),
            focusedContainerColor = Color.White,
            unfocusedContainerColor = Color.White,
            focusedTextColor = Color(0xFF407F41),
            unfocusedTextColor = Color(0xFF407F41)
        ),
        singleLine = true
    )
}

/**
 * Display-only field for preset values. readOnly with an empty onValueChange keeps the text
 * unchanged, while the grey container sets it apart from the editable fields.
 */
@Composable
fun ReadOnlyTextField(value: String, label: String) {
    TextField(
        value = value,
        onValueChange = { },
        label = { Text(label) },
        modifier = Modifier.fillMaxWidth(),
        readOnly = true,
        colors = TextFieldDefaults.colors(
            unfocusedContainerColor = Color.LightGray.copy(alpha = 0.5f),
            disabledTextColor = Color.Black,
            unfocusedTextColor = Color.Black
        )
    )
}

/**
 * Maps a fix-quality code, as used in NMEA GGA sentences, to a label. Only 0 and 4 are translated.
 * Codes with no branch, such as 3 or 6, show as "Unknown (3)" or "Unknown (6)".
 */
fun getFixStatus(quality: Int, viewModel: MainViewModel): String {
    return when (quality) {
        0 -> t("No Fix", "수신 안됨", viewModel)
        1 -> "GPS (Single)"
        2 -> "DGPS"
        4 -> t("RTK Fixed (Best)", "RTK 고정 (최상)", viewModel)
        5 -> "RTK Float"
        else -> "Unknown ($quality)"
    }
}

/**
 * onStopRequest comes from the caller, so the red button at the bottom leaves stopping to whoever
 * shows this screen.
 */
@Composable
fun SpeedDashboard(viewModel: MainViewModel, onStopRequest: () -> Unit) {
    // These reads subscribe the composable to the view model state, so new data redraws the whole
    // column.
    val gpsData = viewModel.gpsData
    val status = viewModel.status
    val history = viewModel.locationHistory
    // Ticks once a second, so the fix card turns to NO SIGNAL when the data stops.
    val now by produceState(System.currentTimeMillis()) {
        // The loop ends when the dashboard leaves composition, because produceState cancels its
        // coroutine then.
        while (true) { delay(1000); value = System.currentTimeMillis() }
    }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        Text(status, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
        
        Spacer(Modifier.height(16.dp))

        // Fix Status Card
        gpsData?.let { data ->
            val isLive = now - data.timestamp < 3000
            // A fix counts as live when its timestamp is less than 3000 ms behind now. Data
            // stamped 10000 is live at now = 12500 and stale at 13000. Because now only advances
            // once a second, NO SIGNAL appears 3 to 4 seconds after the last update.
            val quality = data.fixQuality
            // Staleness comes first, so old data turns grey whatever its quality code; only live
            // data gets a quality colour.
            val fixColor = if (!isLive) Color.Gray else when (quality) {
                4 -> Color(0xFF4CAF50) // RTK Fixed: Green
                5 -> Color(0xFFFFC107) // RTK Float: Yellow
                2 -> Color(0xFF2196F3) // DGPS: Blue
                1 -> Color(0xFFFF9800) // GPS: Orange
                else -> Color.Red      // No Fix: Red
            }
            
            // The label follows the same rule as the colour: NO SIGNAL when stale, otherwise the
            // mapped quality text.
            val fixText = if (!isLive) t("NO SIGNAL", "수신 안됨", viewModel) else getFixStatus(quality, viewModel)
            
            // The same fix colour tints the card at 10% opacity and draws its 1 dp border.
            Card(
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                colors = CardDefaults.cardColors(containerColor = fixColor.copy(alpha = 0.1f)),
                border = BorderStroke(1.dp, fixColor)
            ) {
                Row(modifier = Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text(t("Fix Status:", "수신 상태:", viewModel), fontWeight = FontWeight.Bold)
                    Text(fixText, color = fixColor, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleMedium)
                }
            }
        }

        // Connection Status Display
        Column(modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp)) {
            // Each entry destructures into a name and a connected flag, giving one StatusIndicator
            // row per entry in the order connectionStatus yields them.
            viewModel.connectionStatus.forEach { (name, connected) ->
                StatusIndicator(name, connected, viewModel)
            }
        }

        // Recommendation System
        val (recTitle, recDesc) = viewModel.getBluetoothRecommendation()
        // recTitle and recDesc come from the recommendation pair. recTitle also serves as the key
        // stored in activeRecommendation, which the two buttons below compare against.
        val advices = viewModel.getOptimizationAdvice()
        
        Column(modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp).background(Color(0xFFE3F2FD), RoundedCornerShape(8.dp)).padding(12.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                Text("⭐", fontSize = 18.sp, modifier = Modifier.padding(top = 2.dp, end = 8.dp))
                Column {
                    Text("[$recTitle] $recDesc", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall, color = Color(0xFF1976D2))
                    
                    // The warning row and its spacing are drawn only when at least one piece of
                    // advice is returned.
                    if (advices.isNotEmpty()) {
                        Spacer(Modifier.height(8.dp))
                        Row(verticalAlignment = Alignment.Top) {
                            Text("⚠️", fontSize = 14.sp, modifier = Modifier.padding(top = 2.dp, end = 8.dp))
                            Column {
                                advices.forEach { advice ->
                                    Text(advice, style = MaterialTheme.typography.labelSmall, color = Color(0xFFE65100), fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    }
                    
                    Spacer(Modifier.height(12.dp))
                    
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                        // Apply is enabled only while activeRecommendation differs from recTitle,
                        // and Clear only while they are equal, so exactly one of them is enabled
                        // at any time. If another title is stored, Apply is enabled and pressing
                        // it replaces that title.
                        Button(
                            onClick = { viewModel.activeRecommendation = recTitle },
                            enabled = viewModel.activeRecommendation != recTitle,
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                            modifier = Modifier.height(32.dp)
                        ) {
                            Text(t("Apply recommended setting", "추천 설정 적용", viewModel), fontSize = 10.sp)
                        }
                        OutlinedButton(
                            onClick = { viewModel.activeRecommendation = null },
                            enabled = viewModel.activeRecommendation == recTitle,
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                            modifier = Modifier.height(32.dp)
                        ) {
                            Text(t("Clear settings", "설정 해제", viewModel), fontSize = 10.sp)
                        }
                    }
                }
            }
        }

        // Satellite Info
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(t("Satellites:", "위성 수:", viewModel), style = MaterialTheme.typography.labelMedium)
            // Shows satellites used, then satellites in view; with no data, or a null count, that
            // side shows 0.
            Text("${gpsData?.satellites ?: 0} / ${gpsData?.satelliteInView ?: 0}", fontWeight = FontWeight.Bold)
        }

        // IMU Info
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Pitch", style = MaterialTheme.typography.labelMedium)
                // The possibly null angles go straight to formatCoord, which decides how each one,
                // or its absence, is shown.
                Text(viewModel.formatCoord(gpsData?.pitch), fontWeight = FontWeight.Bold)
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Roll", style = MaterialTheme.typography.labelMedium)
                Text(viewModel.formatCoord(gpsData?.roll), fontWeight = FontWeight.Bold)
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Yaw", style = MaterialTheme.typography.labelMedium)
                Text(viewModel.formatCoord(gpsData?.yaw), fontWeight = FontWeight.Bold)
            }
        }
        
        Spacer(Modifier.height(16.dp))

        // Speed Card
        Card(
            modifier = Modifier.fillMaxWidth().weight(1f),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)
        ) {
            // The centred column keeps the number, unit and caption stacked in the middle of
            // whatever height the card gets.
            Column(modifier = Modifier.fillMaxSize().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                // Speed is in metres per second: "km/h" multiplies it by 3.6, so 10 becomes 36.00,
                // and "m/h" (miles per hour, 1609.344 m) by 3600 / 1609.344, so 10 becomes 22.37.
                // Missing data or a null speed shows 0.
                val speedVal = gpsData?.let { 
                    val s = it.speed ?: 0f
                    if (viewModel.speedUnit == "km/h") s * 3.6f else s * 3600f / 1609.344f
                } ?: 0f
                
                // String.format uses the default locale, so the decimal separator follows the
                // device settings, for example 36,00 in some locales.
                Text(
                    text = String.format("%.2f", speedVal), 
                    style = MaterialTheme.typography.displayLarge, 
                    fontSize = 90.sp, 
                    fontWeight = FontWeight.ExtraBold,
                    color = MaterialTheme.colorScheme.onSecondaryContainer
                )
                // Shows the raw speedUnit string, the same value the conversion above tested.
                Text(
                    text = viewModel.speedUnit, 
                    style = MaterialTheme.typography.headlineMedium, 
                    color = MaterialTheme.colorScheme.onSecondaryContainer, 
                    fontWeight = FontWeight.Bold
                )
                Text(t("Current Speed", "현재 속도", viewModel), style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSecondaryContainer.copy(alpha = 0.7f))
            }
        }

        Spacer(Modifier.height(24.dp))

        // Movement History Graph
        Text(t("Movement History (Latest 100pts)", "이동 경로 (최근 100개 포인트)", viewModel), style = MaterialTheme.typography.labelMedium, modifier = Modifier.fillMaxWidth())
        // The caption's 100-point limit is not enforced here; locationHistory is passed on exactly
        // as the view model holds it.
        Spacer(Modifier.height(8.dp))

        // Both the speed card and this graph use weight(1f), so they split the height left over by
        // the fixed rows equally.
        PathGraph(
            points = history,
            manualZoomScale = viewModel.manualZoomScale,
            color = Color(0xFF2196F3),
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f) // Occupy remaining space
                .background(Color.White, RoundedCornerShape(8.dp))
                .padding(8.dp),
            viewModel = viewModel
        )
        
        Spacer(Modifier.height(16.dp))

        // Only calls the caller's onStopRequest; this composable itself does not disconnect
        // anything.
        Button(
            onClick = onStopRequest,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Color.Red)
        ) {
            Text(t("DISCONNECT", "연결 해제", viewModel))
        }
    }
}
