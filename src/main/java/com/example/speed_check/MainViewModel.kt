/*
 * Holds the state of a GNSS logging screen and drives three links: a Bluetooth receiver that
 * streams NMEA, an optional WebSocket server that also streams NMEA, and an NTRIP caster whose
 * correction bytes are passed on to the receiver over Bluetooth. Bytes from either NMEA source are
 * split into lines, and handleSentence merges each line into one gpsData value. That value also
 * feeds a 100-fix history and, while NTRIP is up, is echoed back to the caster as GGA. A recording
 * job samples gpsData at a fixed interval into sessionPoints, which are later written as GPX or
 * CSV through a content URI and, optionally, as JSON in the app's folder. Settings live in Compose
 * state and in the preferences file gps_record_prefs. initPreferences must run first, since it
 * stores the application context that saveSettings and the JSON writer need, and it starts the
 * reconnect monitor.
 */
package com.example.speed_check

import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

// The app's own folder for the JSON copies of recorded sessions.
fun getJsonSaveDirectoryPath(context: Context): String = (context.getExternalFilesDir(null) ?: context.filesDir).absolutePath

class MainViewModel : ViewModel() {
    /**
     * The Bluetooth link that the connect, read and send calls go through; while it is null,
     * connectBluetooth reports no success and the NTRIP reader forwards nothing.
     */
    var bluetoothService: BluetoothService? = null
    private val nmeaParser = NmeaParser()
    /**
     * Handles of the running loops, cancelled before a loop is restarted and again in onCleared.
     */
    private var bluetoothJob: Job? = null
    private var ntripJob: Job? = null
    private var autoReconnectJob: Job? = null
    var ntripClient: NtripClient? = null
    /**
     * Retry targets for the reconnect monitor: set by every connect attempt, whether it succeeds
     * or not, and cleared only by disconnectExternalDevice.
     */
    private var lastConnectedDevice: BluetoothDevice? = null
    private var lastNtripConfig: NtripConfig? = null
    private var webSocket: WebSocket? = null
    /**
     * Set by initPreferences; while it is null, saveSettings and writeSessionJson do nothing.
     */
    private var appContext: Context? = null

    // App States
    var gpsData by mutableStateOf(GpsData())
        private set
    var isBluetoothConnected by mutableStateOf(false)
        private set
    var isNtripConnected by mutableStateOf(false)
        private set
    var isServerConnected by mutableStateOf(false)
        private set
    // The GPS service is up when the receiver or the GPS server delivers NMEA.
    val isConnected get() = isServerConnected || isBluetoothConnected
    // Each status keeps its English and Korean text, so it reads in the language chosen now.
    private val disconnected = "Disconnected" to "연결 안됨"
    private var statusText by mutableStateOf(disconnected)
    /**
     * Built from the stored English/Korean pair on every read rather than kept as one finished
     * string.
     */
    val status get() = t(statusText.first, statusText.second, this)
    private var ntripStatusText by mutableStateOf(disconnected)
    val ntripStatus get() = t(ntripStatusText.first, ntripStatusText.second, this)
    /**
     * The keys are exactly the names disconnectExternalDevice accepts; mapOf keeps this order, so
     * connectedDevices lists open links as GPS Server, Bluetooth, NTRIP.
     */
    val connectionStatus get() = mapOf("GPS Server" to isServerConnected, "Bluetooth" to isBluetoothConnected, "NTRIP" to isNtripConnected)
    val connectedDevices get() = connectionStatus.filterValues { it }.keys.toList()
    /**
     * The last 100 fixes, filled by handleSentence whether or not a recording runs; kept apart
     * from sessionPoints.
     */
    val locationHistory = mutableStateListOf<GpsDataWithTime>()
    
    // Session & Settings
    var selectedLanguage by mutableStateOf("EN")
    /**
     * Kept as the typed text; startRecording parses it and clamps it to 1..3600 seconds.
     */
    var recordingInterval by mutableStateOf("1")
    var epsgCode by mutableStateOf("4326")
    var recordingFormat by mutableStateOf("GPX")
    var recordingFileName by mutableStateOf("")
    var lastPresetName by mutableStateOf("RTS2")
    var manualHost by mutableStateOf("")
    var manualPort by mutableStateOf("2101")
    var manualMount by mutableStateOf("")
    var manualUser by mutableStateOf("")
    var manualPass by mutableStateOf("")
    var wsHost by mutableStateOf("")
    /**
     * Read as an integer by getBluetoothRecommendation, which uses 1 when the text is not a
     * number.
     */
    var nmeaHz by mutableStateOf("1")
    var expandedHzDropdown by mutableStateOf(false)
    var speedUnit by mutableStateOf("km/h")
    var saveToJson by mutableStateOf(false)
    var selectedBtDevice by mutableStateOf<BluetoothDevice?>(null)
    /**
     * When false, NTRIP corrections are expected, and getOptimizationAdvice warns while NTRIP is
     * down.
     */
    var isStandalone by mutableStateOf(false)
    var keepScreenOn by mutableStateOf(false)
    var isManualNtrip by mutableStateOf(false)
    var activeRecommendation by mutableStateOf<String?>(null)
    var manualZoomScale by mutableStateOf(1f)

    val pairedDevices = mutableStateListOf<BluetoothDevice>()
    
    // Recording State
    var isRecording by mutableStateOf(false)
        private set
    var recordingStartTime by mutableStateOf<Long?>(null)
        private set
    /**
     * Points of the current session, cleared by startRecording and read by the GPX, CSV and JSON
     * writers.
     */
    val sessionPoints = mutableStateListOf<GpsDataWithTime>()
    private var recordingJob: Job? = null

    /**
     * Loads the saved settings into state; getString returns a nullable type, so each default is
     * repeated after ?:. Every call cancels the previous reconnect monitor and starts a new one.
     */
    fun initPreferences(context: Context) {
        val sharedPref = context.getSharedPreferences("gps_record_prefs", Context.MODE_PRIVATE)
        selectedLanguage = sharedPref.getString("language", "EN") ?: "EN"
        recordingInterval = sharedPref.getString("interval", "1") ?: "1"
        epsgCode = sharedPref.getString("epsg", "4326") ?: "4326"
        recordingFormat = sharedPref.getString("format", "GPX") ?: "GPX"
        lastPresetName = sharedPref.getString("last_preset", "RTS2") ?: "RTS2"
        manualHost = sharedPref.getString("m_host", "") ?: ""
        manualPort = sharedPref.getString("m_port", "2101") ?: "2101"
        manualMount = sharedPref.getString("m_mount", "") ?: ""
        manualUser = sharedPref.getString("m_user", "") ?: ""
        manualPass = sharedPref.getString("m_pass", "") ?: ""
        isStandalone = sharedPref.getBoolean("standalone", false)
        keepScreenOn = sharedPref.getBoolean("keep_screen_on", false)
        // Keeps the application context rather than the one passed in, so the ViewModel holds no
        // Activity.
        appContext = context.applicationContext
        startAutoReconnectMonitor()
    }

    // While recording, retries lost Bluetooth / NTRIP connections every 5 seconds
    private fun startAutoReconnectMonitor() {
        autoReconnectJob?.cancel()
        autoReconnectJob = viewModelScope.launch(Dispatchers.IO) {
            // Runs until the job is cancelled by a later initPreferences call or by viewModelScope
            // ending with the ViewModel.
            while (true) {
                if (isRecording) {
                    // connectBluetooth returns at once and connects in its own coroutine, so a
                    // slow attempt can still be pending when the next 5-second pass starts
                    // another.
                    if (!isBluetoothConnected && lastConnectedDevice != null) {
                        connectBluetooth(lastConnectedDevice!!)
                    }
                    // NTRIP is retried only once Bluetooth is up, because the correction bytes go
                    // to the receiver over that link.
                    if (isBluetoothConnected && !isNtripConnected && lastNtripConfig != null) {
                        val config = lastNtripConfig!!
                        connectNtrip(config.host, config.port, config.mount, config.user, config.pass)
                    }
                }
                delay(5000)
            }
        }
    }

    /**
     * Writes one string key in the background with apply; the caller has already set the in-memory
     * state.
     */
    private fun saveSetting(context: Context, key: String, value: String) {
        val sharedPref = context.getSharedPreferences("gps_record_prefs", Context.MODE_PRIVATE)
        sharedPref.edit().putString(key, value).apply()
    }

    /**
     * All five manual NTRIP fields go through one editor and one apply, so they are saved
     * together; the port stays text here, while connectNtrip takes it as an Int.
     */
    fun updateManualSetting(context: Context, host: String, port: String, mount: String, user: String, pass: String) {
        manualHost = host
        manualPort = port
        manualMount = mount
        manualUser = user
        manualPass = pass
        val sharedPref = context.getSharedPreferences("gps_record_prefs", Context.MODE_PRIVATE)
        val editor = sharedPref.edit()
        editor.putString("m_host", host)
        editor.putString("m_port", port)
        editor.putString("m_mount", mount)
        editor.putString("m_user", user)
        editor.putString("m_pass", pass)
        editor.apply()
    }

    fun setLanguage(context: Context, lang: String) { selectedLanguage = lang; saveSetting(context, "language", lang) }
    fun setLogInterval(context: Context, value: String) { recordingInterval = value; saveSetting(context, "interval", value) }
    fun setEpsg(context: Context, value: String) { epsgCode = value; saveSetting(context, "epsg", value) }
    fun setFormat(context: Context, value: String) { recordingFormat = value; saveSetting(context, "format", value) }
    fun setPreset(context: Context, name: String) { lastPresetName = name; saveSetting(context, "last_preset", name) }

    // Stores the NTRIP switch, keep-screen-on and the last preset where initPreferences reads them.
    fun saveSettings() {
        // Does nothing before initPreferences, since appContext is null until then.
        appContext?.getSharedPreferences("gps_record_prefs", Context.MODE_PRIVATE)?.edit()
            ?.putBoolean("standalone", isStandalone)?.putBoolean("keep_screen_on", keepScreenOn)
            ?.putString("last_preset", lastPresetName)?.apply()
    }

    // "Start GPS Service": the selected receiver and, when an address is set, the GPS server.
    fun connect(context: Context) {
        // The two links start independently; either one alone makes isConnected true once it
        // succeeds.
        selectedBtDevice?.let { connectBluetooth(it) }
        if (wsHost.isNotBlank()) connectServer()
    }

    // The GPS server sends NMEA lines in WebSocket text frames.
    private fun connectServer() {
        // Set before the address is checked, so an invalid address replaces this text at once.
        statusText = "Connecting to $wsHost" to "$wsHost 연결 중"
        val request = try {
            Request.Builder().url("ws://$wsHost").build()
        } catch (e: IllegalArgumentException) {
            statusText = "Invalid server address" to "잘못된 서버 주소"
            return
        }
        // Every call builds a new client and replaces webSocket; callbacks from an earlier socket
        // are then dropped by the identity checks below.
        webSocket = OkHttpClient().newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                isServerConnected = true
                statusText = "Connected to $wsHost" to "$wsHost 연결됨"
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // One frame may hold several lines; each is trimmed of its CR and spaces before
                // parsing, as on the Bluetooth path.
                text.lines().forEach { handleSentence(it.trim()) }
            }

            // A socket closed by hand (or replaced) reports nothing more.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                if (webSocket !== this@MainViewModel.webSocket) return
                // Answers the peer's close with the normal code 1000, so the closing handshake
                // completes.
                webSocket.close(1000, null)
                isServerConnected = false
                statusText = disconnected
            }

            override fun onFailure(webSocket: WebSocket, error: Throwable, response: Response?) {
                if (webSocket !== this@MainViewModel.webSocket) return
                isServerConnected = false
                statusText = "Server error: ${error.message}" to "서버 오류: ${error.message}"
            }
        })
    }

    // Closes one link ("GPS Server", "Bluetooth" or "NTRIP") and forgets it, so the reconnect
    // monitor leaves it closed.
    fun disconnectExternalDevice(name: String) {
        // A name other than the three connectionStatus keys matches no branch and changes nothing.
        when (name) {
            "GPS Server" -> {
                webSocket?.close(1000, null)
                // Nulling the field before onClosing arrives makes that callback skip its status
                // update.
                webSocket = null
                isServerConnected = false
                statusText = disconnected
            }
            "Bluetooth" -> {
                lastConnectedDevice = null
                // Clearing the flag ends the reader's while loop at its next check, in addition to
                // the cancel below.
                isBluetoothConnected = false
                bluetoothJob?.cancel()
                bluetoothService?.disconnect()
                statusText = disconnected
            }
            "NTRIP" -> {
                lastNtripConfig = null
                isNtripConnected = false
                ntripJob?.cancel()
                ntripClient?.disconnect()
                ntripStatusText = disconnected
            }
        }
    }

    fun shutdown(context: Context) {
        // connectedDevices is a list built once from the current flags, so the flags each
        // disconnect clears do not alter the list being walked; a context that is not an Activity
        // only has its links closed.
        connectedDevices.forEach { disconnectExternalDevice(it) }
        (context as? Activity)?.finishAndRemoveTask()
    }

    /**
     * Two decimals, or "--" for null; for example, 37.56789 gives "37.57".
     */
    fun formatCoord(value: Double?): String = value?.let { "%.2f".format(it) } ?: "--"

    // The lowest standard serial speed that carries nmeaHz epochs of about 500 bytes each
    // (10 bits a byte on the wire).
    fun getBluetoothRecommendation(): Pair<String, String> {
        // Worked: nmeaHz "5" gives 2500 bytes/s, i.e. 25000 bits/s, and the first speed at or
        // above that is 38400; "10" gives 57600; a non-number counts as 1 Hz and gives 9600; above
        // 46080 bytes/s the result stays at 460800.
        val bytesPerSecond = (nmeaHz.toIntOrNull() ?: 1) * 500
        val baud = listOf(9600, 19200, 38400, 57600, 115200, 230400, 460800).firstOrNull { it >= bytesPerSecond * 10 } ?: 460800
        return Pair(
            "$baud bps",
            t("$nmeaHz Hz NMEA needs about $bytesPerSecond bytes/s: set the receiver link to $baud bps",
                "$nmeaHz Hz NMEA는 약 $bytesPerSecond 바이트/초: 수신기 링크를 $baud bps로 설정", this)
        )
    }

    fun getOptimizationAdvice(): List<String> {
        val advice = mutableListOf<String>()
        // Each check adds one line independently; for example, horizontalError 0.25 adds the Err-H
        // line and 3 satellites adds the satellite line, and the list is empty when no check
        // holds.
        if (!isStandalone && !isNtripConnected) advice.add(t("NTRIP is on but not connected", "NTRIP이 켜져 있으나 연결되지 않음", this))
        if (gpsData.horizontalError >= 0.1) advice.add(t("Err-H is 0.1 m or more: wait for an RTK fix", "Err-H 0.1 m 이상: RTK 고정을 기다리세요", this))
        if (gpsData.satellites < 4) advice.add(t("Fewer than 4 satellites in use", "사용 위성 4개 미만", this))
        return advice
    }

    fun updatePairedDevices() {
        pairedDevices.clear()
        // Cleared first, so a null service leaves the list empty rather than stale.
        bluetoothService?.getPairedDevices()?.let { pairedDevices.addAll(it) }
    }

    fun connectBluetooth(device: BluetoothDevice) {
        // Stored before the attempt, so even a failed connection becomes the device the reconnect
        // monitor retries.
        lastConnectedDevice = device
        viewModelScope.launch(Dispatchers.IO) {
            val success = bluetoothService?.connect(device) ?: false
            // A failed attempt leaves both the connected flag and the status text unchanged.
            if (success) {
                isBluetoothConnected = true
                // device.name can be null, and then the hardware address is shown instead.
                val name = device.name ?: device.address
                statusText = "Connected to $name" to "$name 연결됨"
                startReadingBluetooth()
            }
        }
    }

    private fun startReadingBluetooth() {
        bluetoothJob?.cancel()
        bluetoothJob = viewModelScope.launch(Dispatchers.IO) {
            // Reads up to 2048 bytes per call; a sentence split across two reads stays in
            // sentenceBuilder until its newline arrives, so it is handled once as a whole line.
            val buffer = ByteArray(2048)
            val sentenceBuilder = StringBuilder()
            
            while (isBluetoothConnected) {
                // A null service counts as end of stream; a read of 0 bytes matches neither
                // branch, and the loop just waits 10 ms.
                val len = bluetoothService?.read(buffer) ?: -1
                if (len > 0) {
                    val data = String(buffer, 0, len, Charsets.UTF_8)
                    sentenceBuilder.append(data)
                    
                    // Check for completed NMEA sentences
                    var newlineIndex = sentenceBuilder.indexOf("\n")
                    while (newlineIndex != -1) {
                        val sentence = sentenceBuilder.substring(0, newlineIndex).trim()
                        // Deletes through the newline itself, so the next indexOf finds the
                        // following line.
                        sentenceBuilder.delete(0, newlineIndex + 1)
                        handleSentence(sentence)
                        newlineIndex = sentenceBuilder.indexOf("\n")
                    }
                } else if (len == -1) {
                    // Dropping the flag ends this loop; lastConnectedDevice is kept, so the
                    // monitor reconnects while recording.
                    isBluetoothConnected = false
                    statusText = disconnected
                }
                delay(10)
            }
        }
    }

    // Merges one NMEA sentence into gpsData; the Bluetooth reader and the GPS server both use it.
    private fun handleSentence(sentence: String) {
        // Called from the Bluetooth reader coroutine and from OkHttp's WebSocket callbacks, so
        // gpsData and locationHistory are updated from both paths.
        val parsed = nmeaParser.parse(sentence)
        if (parsed != null) {
            // Merges field by field: a zero in the parsed result counts as "not
            // present in this sentence", so a sentence type that lacks a field
            // keeps the previous value. Speed, fix quality and satellite counts are
            // taken from the sentence types that carry them even when zero (a stop,
            // a lost fix); a true zero elsewhere (equator, prime meridian, sea level)
            // is never stored and the last non-zero value stays.
            val type = sentence.substringBefore(',').takeLast(3)
            // type is the last three characters of the first field, so "$GPGGA" and "$GNGGA" both
            // give "GGA" whatever the talker prefix.
            gpsData = gpsData.copy(
                latitude = if (parsed.latitude != 0.0) parsed.latitude else gpsData.latitude,
                longitude = if (parsed.longitude != 0.0) parsed.longitude else gpsData.longitude,
                altitude = if (parsed.altitude != 0.0) parsed.altitude else gpsData.altitude,
                speed = if (type == "RMC" || type == "VTG") parsed.speed else gpsData.speed,
                fixQuality = if (type == "GGA") parsed.fixQuality else gpsData.fixQuality,
                satellites = if (type == "GGA") parsed.satellites else gpsData.satellites,
                horizontalError = if (parsed.horizontalError != 0.0) parsed.horizontalError else gpsData.horizontalError,
                verticalError = if (parsed.verticalError != 0.0) parsed.verticalError else gpsData.verticalError,
                satelliteInView = if (type == "GSV") parsed.satelliteInView else gpsData.satelliteInView,
                pitch = parsed.pitch ?: gpsData.pitch,
                roll = parsed.roll ?: gpsData.roll,
                yaw = parsed.yaw ?: gpsData.yaw,
                rawNmea = sentence,
                timestamp = System.currentTimeMillis()
            )
            // A sentence with a fix quality (GGA) is one fix of the movement history.
            if (parsed.fixQuality != 0) {
                // Keeps only the newest 100 fixes; adding the 101st removes the oldest entry.
                locationHistory.add(GpsDataWithTime(gpsData, gpsData.timestamp))
                if (locationHistory.size > 100) locationHistory.removeAt(0)
            }
            // Echoes the receiver's own GGA to the caster, with the CRLF that trim removed put
            // back.
            if (isNtripConnected && sentence.contains("GGA")) {
                ntripClient?.sendGga("$sentence\r\n")
            }
        }
    }

    fun connectNtrip(host: String, port: Int, mount: String, user: String, pass: String) {
        // Stored before the attempt, so the monitor retries this configuration even after a
        // failure.
        lastNtripConfig = NtripConfig(host, port, mount, user, pass)
        viewModelScope.launch(Dispatchers.IO) {
            // A fresh client replaces the old one on every attempt; the old one's socket is
            // closed first.
            ntripClient?.disconnect()
            ntripClient = NtripClient(host, port, mount, user, pass)
            ntripStatusText = "Connecting" to "연결 중"
            val success = ntripClient?.connect() ?: false
            // On failure isNtripConnected stays false, so while recording with Bluetooth up, the
            // monitor tries again within 5 seconds.
            ntripStatusText = if (success) "Connected" to "연결됨" else "Connection failed" to "연결 실패"
            if (success) {
                isNtripConnected = true
                startReadingNtrip()
            }
        }
    }

    private fun startReadingNtrip() {
        ntripJob?.cancel()
        ntripJob = viewModelScope.launch(Dispatchers.IO) {
            val buffer = ByteArray(2048)
            while (isNtripConnected) {
                // Each chunk is copied to its exact length before being sent over Bluetooth; -1,
                // or a null client, is treated as a lost link.
                val bytes = ntripClient?.readRtcm(buffer) ?: -1
                if (bytes > 0) {
                    bluetoothService?.send(buffer.copyOfRange(0, bytes))
                } else if (bytes == -1) {
                    // lastNtripConfig is kept, so a dropped caster is reconnected by the monitor
                    // while recording.
                    isNtripConnected = false
                    ntripStatusText = disconnected
                }
                delay(10)
            }
        }
    }

    fun toggleRecording() {
        if (!isRecording) {
            startRecording()
        } else {
            // Clearing the flag ends the sampling loop, and cancel stops it at once instead of
            // after the pending delay; JSON is written only if saveToJson is on at the moment of
            // stopping.
            isRecording = false
            recordingJob?.cancel()
            if (saveToJson) writeSessionJson()
        }
    }

    // The session's points as JSON, in the folder that Settings shows.
    private fun writeSessionJson() {
        // Without initPreferences there is no context, and no file is written.
        val context = appContext ?: return
        val points = JSONArray()
        sessionPoints.forEach { p ->
            points.put(JSONObject().put("time", p.timestamp).put("latitude", p.data.latitude).put("longitude", p.data.longitude)
                .put("altitude", p.data.altitude).put("speed", p.data.speed.toDouble()).put("fix", p.data.fixQuality)
                .put("satellites", p.data.satellites).put("errH", p.data.horizontalError).put("errV", p.data.verticalError))
        }
        // The JSON tree is built on the caller's thread from the points present now; only the file
        // write runs on IO, so later changes to sessionPoints do not reach the file.
        val json = JSONObject().put("name", recordingFileName).put("start", recordingStartTime).put("epsg", epsgCode).put("points", points)
        // Named after recordingFileName plus .json; writeText replaces any existing file of that
        // name.
        val file = File(getJsonSaveDirectoryPath(context), "$recordingFileName.json")
        viewModelScope.launch(Dispatchers.IO) { file.writeText(json.toString(2)) }
    }

    private fun startRecording() {
        sessionPoints.clear()
        recordingStartTime = System.currentTimeMillis()
        // A name already set, including one generated for an earlier session, is kept; otherwise
        // the name follows yyyyMMdd_HHmmss in the device's default time zone.
        if (recordingFileName.isBlank()) {
            recordingFileName = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        }
        isRecording = true
        // "0" or "-5" become 1, "7200" becomes 3600, and text that is not a whole number becomes
        // 1.
        val intervalSeconds = recordingInterval.toLongOrNull()?.coerceIn(1L, 3600L) ?: 1L
        recordingJob = viewModelScope.launch(Dispatchers.IO) {
            while (isRecording) {
                // Takes a point at once and then one per interval; it copies whatever gpsData
                // holds, so without new NMEA the same fix repeats with a new time.
                sessionPoints.add(GpsDataWithTime(gpsData, System.currentTimeMillis()))
                delay(intervalSeconds * 1000)
            }
        }
    }

    fun exportToUri(context: Context, uri: Uri) {
        // The text is built before the coroutine, so it holds the points as of this call; any
        // format other than "GPX" gives CSV.
        val content = if (recordingFormat == "GPX") buildGpxString() else buildCsvString()
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // use closes the stream after the write, and also when the write throws.
                context.contentResolver.openOutputStream(uri)?.use { it.write(content.toByteArray(Charsets.UTF_8)) }
                // Toasts must be shown on the main thread, hence the switch from IO.
                launch(Dispatchers.Main) { 
                    val msg = if (selectedLanguage == "EN") "File saved successfully" else "파일이 성공적으로 저장되었습니다"
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show() 
                }
            } catch (e: Exception) {
                e.printStackTrace()
                launch(Dispatchers.Main) { 
                    val msg = if (selectedLanguage == "EN") "Failed to save file" else "파일 저장에 실패했습니다"
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show() 
                }
            }
        }
    }

    private fun buildGpxString(): String {
        // Times are written in UTC with a literal Z suffix.
        val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val sb = StringBuilder()
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        sb.append("<gpx version=\"1.1\" creator=\"GPSRecord\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n")
        sb.append("  <metadata><name>EPSG:$epsgCode</name></metadata>\n")
        // The track is named after recordingFileName and the metadata name records the EPSG code;
        // the coordinates stay as latitude and longitude.
        sb.append("  <trk>\n    <name>$recordingFileName</name>\n    <trkseg>\n")
        sessionPoints.forEach { p ->
            sb.append("      <trkpt lat=\"${p.data.latitude}\" lon=\"${p.data.longitude}\">\n")
            sb.append("        <ele>${p.data.altitude}</ele>\n")
            sb.append("        <time>${df.format(Date(p.timestamp))}</time>\n")
            // The hdop and vdop tags carry the horizontalError and verticalError values.
            sb.append("        <extensions>\n          <hdop>${p.data.horizontalError}</hdop>\n          <vdop>${p.data.verticalError}</vdop>\n          <speed>${p.data.speed}</speed>\n        </extensions>\n")
            sb.append("      </trkpt>\n")
        }
        sb.append("    </trkseg>\n  </trk>\n</gpx>")
        return sb.toString()
    }

    private fun buildCsvString(): String {
        // Unlike the GPX times, CSV times use the device's default time zone and include
        // milliseconds.
        val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
        val sb = StringBuilder()
        sb.append("Timestamp,Latitude,Longitude,Altitude,TM_X,TM_Y,Speed(m/s),Err-H(m),Err-V(m),Fix,Satellites,EPSG\n")
        sessionPoints.forEach { p ->
            val tm = projectToTM(p.data.latitude, p.data.longitude, epsgCode)
            sb.append("${df.format(Date(p.timestamp))},")
            sb.append("${p.data.latitude},${p.data.longitude},${p.data.altitude},")
            // For EPSG 4326, TM_X and TM_Y repeat longitude and latitude; other codes give
            // projected metres, all rounded to three decimals.
            sb.append("${"%.3f".format(tm.first)},${"%.3f".format(tm.second)},")
            sb.append("${p.data.speed},${p.data.horizontalError},${p.data.verticalError},")
            sb.append("${p.data.fixQuality},${p.data.satellites},$epsgCode\n")
        }
        return sb.toString()
    }

    /**
     * Transverse Mercator forward projection by series expansion. The default origin is latitude
     * 38 and longitude 127, with 200000 added to x, 600000 added to y and scale 1. The when block
     * changes the central meridian or y offset for the listed codes; unlisted codes keep the
     * defaults. Worked: EPSG 5186 at latitude 38, longitude 127 gives A = 0 and M = mPh, so the
     * result is exactly (200000, 600000).
     */
    fun projectToTM(lat: Double, lon: Double, epsg: String): Pair<Double, Double> {
        if (epsg == "4326") return Pair(lon, lat)
        var lon0 = 127.0; val lat0 = 38.0; val x0 = 200000.0; var y0 = 600000.0
        when (epsg) { "5174" -> { lon0 = 127.00289027777777; y0 = 500000.0 }; "5175" -> { lon0 = 125.00289027777777; y0 = 500000.0 }; "5176" -> { lon0 = 129.00289027777777; y0 = 500000.0 }; "5181" -> { y0 = 500000.0 }; "5185" -> lon0 = 125.0; "5186" -> lon0 = 127.0; "5187" -> lon0 = 129.0; "5188" -> lon0 = 131.0 }
        lon0 = Math.toRadians(lon0); val lat0R = Math.toRadians(lat0); val k = 1.0; val a: Double; val f: Double
        // a is the semi-major axis and f the flattening, as b = a(1 - f) below shows; the first
        // pair is used for 5174 to 5176 and the second for every other code.
        if (epsg in listOf("5174", "5175", "5176")) { a = 6377397.155; f = 0.003342773182174806 } else { a = 6378137.0; f = 0.003352810681182319 }
        // e2 is the squared first eccentricity; N is the ellipsoid's radius of curvature at this
        // latitude, and A is the longitude offset from the central meridian in radians, scaled by
        // cos(latitude).
        val b = a * (1 - f); val e2 = (a * a - b * b) / (a * a); val latR = Math.toRadians(lat); val lonR = Math.toRadians(lon); val sinL = Math.sin(latR); val cosL = Math.cos(latR); val tanL = Math.tan(latR); val N = a / Math.sqrt(1 - e2 * sinL * sinL); val T = tanL * tanL; val C = e2 * cosL * cosL / (1 - e2); val A = (lonR - lon0) * cosL
        // M is the meridian arc length from the equator to lat as a series in e2, and mPh is the
        // same arc to lat0, so y is measured from the origin latitude.
        val M = a * ((1 - e2 / 4 - 3 * e2 * e2 / 64 - 5 * e2 * e2 * e2 / 256) * latR - (3 * e2 / 8 + 3 * e2 * e2 / 32 + 45 * e2 * e2 * e2 / 1024) * Math.sin(2 * latR) + (15 * e2 * e2 / 256 + 45 * e2 * e2 * e2 / 1024) * Math.sin(4 * latR) - (35 * e2 * e2 * e2 / 3072) * Math.sin(6 * latR))
        val mPh = a * ((1 - e2 / 4 - 3 * e2 * e2 / 64 - 5 * e2 * e2 * e2 / 256) * lat0R - (3 * e2 / 8 + 3 * e2 * e2 / 32 + 45 * e2 * e2 * e2 / 1024) * Math.sin(2 * lat0R) + (15 * e2 * e2 / 256 + 45 * e2 * e2 * e2 / 1024) * Math.sin(4 * lat0R) - (35 * e2 * e2 * e2 / 3072) * Math.sin(6 * lat0R))
        // k = 1 leaves distances along the central meridian unscaled; x0 and y0 are added last as
        // fixed offsets.
        val xv = k * N * (A + (1 - T + C) * A * A * A / 6 + (5 - 18 * T + T * T + 72 * C - 58 * e2) * A * A * A * A * A / 120) + x0; val yv = k * (M - mPh + N * tanL * (A * A / 2 + (5 - T + 9 * C + 4 * C * C) * A * A * A / 24 + (61 - 58 * T + T * T + 600 * C - 330 * e2) * A * A * A * A * A * A / 720)) + y0
        return Pair(xv, yv)
    }

    /**
     * Stops all four loops and closes the Bluetooth and NTRIP links when the ViewModel is
     * destroyed.
     */
    override fun onCleared() { super.onCleared(); bluetoothJob?.cancel(); ntripJob?.cancel(); recordingJob?.cancel(); autoReconnectJob?.cancel(); bluetoothService?.disconnect(); ntripClient?.disconnect() }
}
