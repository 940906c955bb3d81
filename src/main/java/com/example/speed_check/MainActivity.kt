/*
 * Runs an Android activity whose Compose UI first asks for location and Bluetooth permissions,
 * then shows one of five screens picked from a navigation bar, all sharing one MainViewModel.
 * Before composing, the activity gives the view model a BluetoothService and its preferences, and
 * it applies the view model's keep-screen-on flag to the window. While recording, both the back
 * button and the record screen's stop action open a confirmation dialog. Confirming stops
 * recording and opens the system save dialog, and the chosen location goes to the view model for
 * export. Every visible string is chosen in English or Korean from the view model's language
 * setting.
 */
package com.example.speed_check

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteScaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

class MainActivity : ComponentActivity() {
    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.bluetoothService = BluetoothService(this)
        // This runs before setContent, so the first composition already sees whatever the
        // preferences set.
        viewModel.initPreferences(this)
        setContent {
            val keepScreenOn = viewModel.keepScreenOn
            // SideEffect runs after every successful composition of this content and applies the
            // keepScreenOn value read just above to the window flag.
            SideEffect {
                if (keepScreenOn) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            MaterialTheme { SPEED_CHECKApp(viewModel) }
        }
    }
}

/**
 * label holds the English text, which also serves as the icon's content description; korean is
 * private and only reachable through label(viewModel).
 */
enum class AppDestinations(val label: String, private val korean: String) {
    HOME("Home", "홈"),
    RECORD("Record", "기록"),
    TOPOGRAPHY("Topography", "지형"),
    EQUIPMENT("Equipment", "장비"),
    SETTINGS("Settings", "설정");

    fun label(viewModel: MainViewModel) = t(label, korean, viewModel)
}

/**
 * Only an exact "EN" selects English; any other value, for example "en", returns the Korean text.
 */
fun t(en: String, kr: String, viewModel: MainViewModel): String {
    return if (viewModel.selectedLanguage == "EN") en else kr
}

@Composable
fun SPEED_CHECKApp(viewModel: MainViewModel) {
    // rememberSaveable keeps the selected tab across recreation; enum values are saveable without
    // a custom saver.
    var currentDestination by rememberSaveable { mutableStateOf(AppDestinations.HOME) }

    // Plain remember resets this to false on recreation, so the placeholder shows and permissions
    // are requested again until the result arrives.
    var hasPermissions by remember { mutableStateOf(false) }
    val context = LocalContext.current

    // 1. 기록 중지 확인 팝업 상태 관리
    var showStopConfirmation by remember { mutableStateOf(false) }

    // 2. 기록 종료 시 파일 시스템(내 파일) 저장 창 띄우기 위한 런처
    val createDocumentLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument(
            if (viewModel.recordingFormat == "GPX") "application/gpx+xml" else "text/csv"
        )
    ) { uri ->
        if (uri != null) {
            // Cancelling the save dialog yields a null uri, so nothing is exported, even though
            // recording was already stopped before the dialog opened.
            viewModel.exportToUri(context, uri)
        }
    }

    // 3. 기록 중일 때 뒤로가기 버튼 제어
    BackHandler(enabled = viewModel.isRecording) {
        // The handler is enabled only while isRecording is true; otherwise back falls through to
        // the default behaviour.
        showStopConfirmation = true
    }

    // 4. 기록 중지 확인 팝업 다이얼로그(AlertDialog)
    if (showStopConfirmation) {
        // Recording is toggled off before the save dialog launches, so the export sees a stopped
        // recording. The MIME type comes from recordingFormat at composition time, and the name
        // falls back when blank, e.g. a blank name with GPX gives "record.gpx".
        AlertDialog(
            onDismissRequest = { showStopConfirmation = false },
            confirmButton = {
                Button(onClick = {
                    showStopConfirmation = false
                    viewModel.toggleRecording() // 기록 정지

                    // 사용자가 직접 이름을 넣었으면 그 이름을 사용, 없으면 기본값 사용
                    val extension = if (viewModel.recordingFormat == "GPX") "gpx" else "csv"
                    val fileName = if (viewModel.recordingFileName.isBlank()) {
                        "record"
                    } else {
                        viewModel.recordingFileName
                    }
                    // 기기 파일 시스템에 저장
                    createDocumentLauncher.launch("$fileName.$extension")
                }) {
                    Text(t("Confirm / Home", "확정 / 홈", viewModel), color = Color.White)
                }
            },
            dismissButton = {
                TextButton(onClick = { showStopConfirmation = false }) { // 취소
                    Text(t("Cancel", "취소", viewModel), color = Color.Gray)
                }
            },
            title = { Text(t("Stop Recording?", "기록을 중지하시겠습니까?", viewModel)) },
            text = { Text(t("Collected data will be saved automatically.", "현재까지 수집된 데이터가 자동으로 저장됩니다.", viewModel)) }
        )
    }
    // 5. 블루투스 연결 성공 시 토스트 알림
    LaunchedEffect(viewModel.isBluetoothConnected) {
        // The effect restarts whenever the key changes, so the toast appears on each change to
        // true and also whenever the effect first starts while already connected.
        if (viewModel.isBluetoothConnected) {
            Toast.makeText(
                context,
                t("Bluetooth Connected Successfully", "블루투스 연결 성공", viewModel),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    // 6. Ntrip 접속 성공 시 토스트 알림
    LaunchedEffect(viewModel.isNtripConnected) {
        // Same pattern as the Bluetooth toast, keyed on the Ntrip connection state.
        if (viewModel.isNtripConnected) {
            Toast.makeText(
                context,
                t("Ntrip Connected Successfully", "Ntrip 접속 성공", viewModel),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
        onResult = { permissions -> hasPermissions = permissions.all { it.value } }
    )

    // 위치 및 블루투스 권한 요청
    LaunchedEffect(Unit) {
        val perms = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.INTERNET
        )
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT exist as runtime permissions only from API 31, so
        // they are added only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            perms.add(Manifest.permission.BLUETOOTH_SCAN)
            perms.add(Manifest.permission.BLUETOOTH_CONNECT)
        }
        // With the Unit key, this request runs once per entry into composition, not on
        // recomposition.
        permissionLauncher.launch(perms.toTypedArray())
    }

    if (!hasPermissions) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(t("Permissions required", "권한 허용이 필요합니다", viewModel))
        }
        // The early return skips only the scaffold; the dialog and effects declared above stay
        // composed.
        return
    }

    NavigationSuiteScaffold(
        navigationSuiteItems = {
            AppDestinations.entries.forEach {
                item(
                    icon = {
                        Icon(
                            // 각 항목별 아이콘 할당
                            imageVector = when (it) {
                                // The when must cover every enum value; EQUIPMENT and SETTINGS
                                // share the Settings icon.
                                AppDestinations.HOME -> Icons.Default.Home
                                AppDestinations.RECORD -> Icons.Default.MyLocation
                                AppDestinations.TOPOGRAPHY -> Icons.Default.Map
                                AppDestinations.EQUIPMENT -> Icons.Default.Settings
                                AppDestinations.SETTINGS -> Icons.Default.Settings
                            },
                            contentDescription = it.label
                        )
                    },
                    label = { Text(it.label(viewModel)) },
                    selected = it == currentDestination,
                    onClick = { currentDestination = it }
                )
            }
        }
    ) {
        Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
            Box(Modifier.padding(innerPadding)) {
                when (currentDestination) {
                    // The home screen's callback disconnects each device in connectedDevices one
                    // by one.
                    AppDestinations.HOME -> SpeedDashboard(viewModel) {
                        viewModel.connectedDevices.forEach { viewModel.disconnectExternalDevice(it) }
                    }
                    // The record screen's stop callback opens the same confirmation dialog as the
                    // back button.
                    AppDestinations.RECORD -> GpsDashboard(viewModel) { showStopConfirmation = true }
                    AppDestinations.TOPOGRAPHY -> HistoryScreen(viewModel)
                    AppDestinations.EQUIPMENT -> EquipmentScreen(viewModel)
                    AppDestinations.SETTINGS -> SettingsScreen(viewModel)
                }
            }
        }
    }
}
