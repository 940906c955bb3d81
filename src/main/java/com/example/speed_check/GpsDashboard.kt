/*
 * Draws one Compose screen that reads live fix, position, speed and error values from
 * MainViewModel and sends every user edit back through its setters. The recording format chosen
 * here drives several other parts of the screen: the interval label, the MIME type handed to the
 * save picker and the saved file's extension. Starting a recording goes straight to the view
 * model, but stopping is handed to the caller through onStopRequest. Saving opens the system
 * create-document picker, and the chosen Uri is passed to exportToUri. Connection rows for
 * Bluetooth and NTRIP sit below the main card.
 */
package com.example.speed_check

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// GPS dashboard screen: GPS status, error figures, recording settings and record controls.
@Composable
fun GpsDashboard(viewModel: MainViewModel, onStopRequest: () -> Unit) {
    // The Android context is passed to every persisting setter and to the export call, not just
    // read for display.
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    // Keyed on latitude, longitude and EPSG code, so the projection reruns only when one of them
    // changes. It is computed even when code 4326 is selected and the result goes unused.
    val tmCoords = remember(viewModel.gpsData.latitude, viewModel.gpsData.longitude, viewModel.epsgCode) {
        viewModel.projectToTM(viewModel.gpsData.latitude, viewModel.gpsData.longitude, viewModel.epsgCode)
    }

    // The MIME type is picked from the current format when the screen composes. A cancelled picker
    // gives a null Uri, which the let skips, so nothing is exported.
    val createDocumentLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument(if (viewModel.recordingFormat == "GPX") "application/gpx+xml" else "text/csv")
    ) { uri: Uri? ->
        uri?.let { viewModel.exportToUri(context, it) }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth(),
            contentAlignment = Alignment.TopStart
        ) {
            // Opens an external link through the platform Uri handler. It is aligned to the top
            // end of the full-width Box, so it sits at the right edge.
            TextButton(
                onClick = { uriHandler.openUri("http://vendor.example") },
                modifier = Modifier.align(Alignment.TopEnd)
            ) {
                Text("VENDOR.EXAMPLE")
            }
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(t("GPS Status", "GPS 상태", viewModel), style = MaterialTheme.typography.headlineSmall)
                Row(
                    modifier = Modifier.padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.Start, // 상태와 속도를 좌우로 배치
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // 1. Fix 상태창 (왼쪽 영역을 모두 차지하도록 weight 설정)
                    Text(
                        text = "Fix: ${getFixStatus(viewModel.gpsData.fixQuality, viewModel)}",
                        modifier = Modifier.weight(1f), // 이 부분이 왼쪽 공간을 씁니다.
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = FontWeight.Bold
                    )

                    // 2. 속도창 (오른쪽에 배치)
                    val speedFormatted = String.format("%.2f", viewModel.gpsData.speed * 3.6)
                    // Speed is multiplied by 3.6 before formatting. A value of 10.0 therefore
                    // shows as "36.00 km/h", which treats the stored speed as metres per second.
                    Text(
                        text = "${t("Speed: ", "속도: ", viewModel)}$speedFormatted km/h",
                        color = MaterialTheme.colorScheme.secondary,
                        fontSize = 14.sp // 속도 표시는 약간 작게
                    )
                }

                // Any code other than "4326" shows projected X/Y to three decimals. "4326" shows
                // the raw latitude and longitude unformatted.
                if (viewModel.epsgCode != "4326") {
                    Text("${viewModel.epsgCode} X: ${"%.3f".format(tmCoords.first)}", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text("${viewModel.epsgCode} Y: ${"%.3f".format(tmCoords.second)}", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                } else {
                    Text("Lat: ${viewModel.gpsData.latitude}", fontSize = 16.sp)
                    Text("Lon: ${viewModel.gpsData.longitude}", fontSize = 16.sp)
                }

                Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // Uses primary colour only when the horizontal error is strictly under 0.1 m.
                    // At 0.085 it is primary, while exactly 0.100 falls into the error colour.
                    Text(
                        "Err-H: ${"%.3f".format(viewModel.gpsData.horizontalError)}m",
                        color = if (viewModel.gpsData.horizontalError < 0.1) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Text("Err-V: ${"%.3f".format(viewModel.gpsData.verticalError)}m", style = MaterialTheme.typography.titleMedium)
                }
                Text("${t("Satellites: ", "위성수: ", viewModel)}${viewModel.gpsData.satellites}", style = MaterialTheme.typography.bodySmall)

                Spacer(Modifier.height(12.dp))
                HorizontalDivider()
                Spacer(Modifier.height(12.dp))

                // Recording Control UI
                Text(t("Recording Settings", "기록 설정", viewModel), style = MaterialTheme.typography.titleMedium)

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Nine fixed codes are offered. The first, "4326", is the one the position
                    // block above shows as plain latitude and longitude.
                    val epsgList = listOf("4326", "5185", "5186", "5187", "5188", "5181", "5174", "5176", "5175")
                    // Held with remember so the menu's open state survives recomposition. It is
                    // local to this screen and not stored in the view model.
                    var epsgExpanded by remember { mutableStateOf(false) }

                    // Each keystroke is sent to setLogInterval together with the context. The
                    // label follows the format: with GPX the value reads as metres of distance,
                    // and with CSV as seconds.
                    OutlinedTextField(
                        value = viewModel.recordingInterval,
                        onValueChange = { viewModel.setLogInterval(context, it) },
                        label = {
                            Text(
                                if (viewModel.recordingFormat == "GPX") t("Dist(m)", "간격(m)", viewModel) else t("Interval(s)", "간격(초)", viewModel)
                            )
                        },
                        modifier = Modifier.weight(1f),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                    )

                    // Both fields in this row take weight 1f, so the interval field and the EPSG
                    // selector split the width evenly.
                    Box(modifier = Modifier.weight(1f)) {
                        OutlinedTextField(
                            value = viewModel.epsgCode,
                            onValueChange = { },
                            readOnly = true,
                            label = { Text("EPSG") },
                            trailingIcon = {
                                Icon(
                                    imageVector = if (epsgExpanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                                    contentDescription = null
                                )
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                        )
                        // The text field consumes taps itself, so the clickable sits on a layer
                        // over it.
                        Box(Modifier.matchParentSize().clickable { epsgExpanded = true })
                        // Picking a code stores it through setEpsg and closes the menu in the
                        // same click.
                        DropdownMenu(expanded = epsgExpanded, onDismissRequest = { epsgExpanded = false }) {
                            epsgList.forEach { code ->
                                DropdownMenuItem(text = { Text(code) }, onClick = { viewModel.setEpsg(context, code); epsgExpanded = false })
                            }
                        }
                    }
                }

                Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(t("Format: ", "포맷: ", viewModel), style = MaterialTheme.typography.bodyMedium)
                    // Selection is derived from recordingFormat instead of local state. Switching
                    // format also switches the interval label, the picker MIME type and the save
                    // file extension.
                    RadioButton(selected = viewModel.recordingFormat == "GPX", onClick = { viewModel.setFormat(context, "GPX") })
                    Text("GPX", style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.width(8.dp))
                    RadioButton(selected = viewModel.recordingFormat == "CSV", onClick = { viewModel.setFormat(context, "CSV") })
                    Text("CSV", style = MaterialTheme.typography.bodySmall)
                }

                // The file name is assigned straight to the view model property, with no setter or
                // context, unlike the other settings on this screen.
                OutlinedTextField(
                    value = viewModel.recordingFileName,
                    onValueChange = { viewModel.recordingFileName = it },
                    label = { Text(t("Filename", "파일 이름", viewModel)) },
                    placeholder = { Text(t("Default: timestamp", "기본: 타임스탬프", viewModel)) },
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
                )

                Spacer(Modifier.height(16.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // While recording, the click only calls onStopRequest and leaves stopping to
                    // the caller. Otherwise toggleRecording starts a session. The container colour
                    // turns to the error colour during recording.
                    Button(
                        onClick = { 
                            if (viewModel.isRecording) {
                                onStopRequest()
                            } else {
                                viewModel.toggleRecording()
                            }
                        },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = if (viewModel.isRecording) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)
                    ) {
                        // While recording, the label carries the live count of sessionPoints. With
                        // 42 collected points it reads "STOP (42)".
                        Text(
                            if (viewModel.isRecording) {
                                "${t("STOP", "중지", viewModel)} (${viewModel.sessionPoints.size})"
                            } else {
                                t("START", "시작", viewModel)
                            }
                        )
                    }

                    // The save button exists only during a recording. Its 0.6 weight against the
                    // start/stop button's 1 gives it 0.6/1.6, or 37.5%, of the row's free width.
                    if (viewModel.isRecording) {
                        // A blank file name falls back to "record", so a GPX session with no name
                        // is offered as "record.gpx" and a CSV session as "record.csv".
                        Button(
                            onClick = {
                                val ext = if (viewModel.recordingFormat == "GPX") "gpx" else "csv"
                                val fileName = viewModel.recordingFileName.ifBlank { "record" }
                                createDocumentLauncher.launch("$fileName.$ext")
                            },
                            modifier = Modifier.weight(0.6f),
                            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.tertiary)
                        ) {
                            Text(t("SAVE", "어디에 저장할까요?", viewModel))
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(16.dp))
        // Two status rows sit below the card, one for Bluetooth and one for the NTRIP correction
        // link, each showing its connection flag from the view model.
        StatusIndicator(t("Bluetooth", "블루투스", viewModel), viewModel.isBluetoothConnected, viewModel)
        StatusIndicator("NTRIP (RTK)", viewModel.isNtripConnected, viewModel)
    }
}
