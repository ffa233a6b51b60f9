/*
 * Coordinates the tracker as one process-wide object. init stores the application context and
 * settings, routes the BLE, KISS TCP/IP and AFSK modems' received frames into
 * processIncomingPacket, and may start GPS tracking. startService connects the link named in the
 * settings, mirrors that link's state into isConnected and runs a once-per-second loop that sends
 * fixed-interval or SmartBeaconing position reports through sendPacket, which routes by the link
 * recorded at connect time. Lines from every link, including the APRS-IS socket session, end in
 * processIncomingPacket, which fills the station and message flows. Most calls return early until
 * init has set the settings and context.
 */
package com.example

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import java.io.File
import java.io.Writer
import java.net.InetSocketAddress
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The hub of the app: event log, location, the transmitter with its beacon loop, the link in use
 * (APRS-IS, BLE KISS, AFSK audio or KISS TCP/IP) and the intake of packets from every link.
 */
object AprsManager {
    private const val TAG = "AprsManager"

    /**
     * These names are compared with SettingsManager.connectionType in connectLink, sendPacket and
     * disconnectLink.
     */
    const val CONNECTION_INTERNET = "INTERNET (APRS-IS)"
    const val CONNECTION_BLE = "BLUETOOTH KISS (BLE)"
    const val CONNECTION_AFSK = "AUDIO AFSK 1200"
    const val CONNECTION_KISS_IP = "KISS TCP/IP"

    /**
     * Any other beacon mode value uses the fixed updateInterval in beaconLoop.
     */
    const val BEACON_MODE_SMART = "SmartBeaconing"
    /**
     * Destination field of every packet sent, on all four links.
     */
    private const val DESTINATION = "AP3VSS"
    private const val APP_VERSION = "1.4.1"
    private const val LOG_FILE_NAME = "aprs_local_events.log"
    /**
     * Caps the in-memory list only; the log file is appended without a limit.
     */
    private const val MAX_LOG_LINES = 300
    /**
     * Pause between one APRS-IS session ending and the next connection attempt.
     */
    private const val APRS_IS_RECONNECT_MS = 10_000L

    /**
     * SupervisorJob keeps one failing child, such as an APRS-IS session, from cancelling the
     * beacon loop or the link-state mirror.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * logFileLock serializes appends, reads and clears of the log file; aprsIsLock guards the
     * APRS-IS socket and writer shared by the session coroutine and sendAprsIsLine.
     */
    private val logFileLock = Any()
    private val aprsIsLock = Any()

    /**
     * Both are set by init and stay null until then.
     */
    private var appContext: Context? = null
    private var settings: SettingsManager? = null

    private val _logs = MutableStateFlow<List<String>>(emptyList())
    val logs: StateFlow<List<String>> = _logs.asStateFlow()

    private val _currentLocation = MutableStateFlow<Location?>(null)
    val currentLocation: StateFlow<Location?> = _currentLocation.asStateFlow()

    private val _isTransmitterRunning = MutableStateFlow(false)
    val isTransmitterRunning: StateFlow<Boolean> = _isTransmitterRunning.asStateFlow()

    private val _isConnected = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()

    // null: nothing sent yet; true / false: result of the last transmission
    private val _lastTxSuccess = MutableStateFlow<Boolean?>(null)
    val lastTxSuccess: StateFlow<Boolean?> = _lastTxSuccess.asStateFlow()

    /**
     * Seconds until the next automatic beacon; 0 in listen-only mode and after stopService.
     */
    private val _nextBeaconCountdown = MutableStateFlow(0)
    val nextBeaconCountdown: StateFlow<Int> = _nextBeaconCountdown.asStateFlow()

    // Newest report first, one per callsign
    private val _activeStations = MutableStateFlow<List<AprsStation>>(emptyList())
    val activeStations: StateFlow<List<AprsStation>> = _activeStations.asStateFlow()

    private val _messages = MutableStateFlow<List<AprsMessage>>(emptyList())
    val messages: StateFlow<List<AprsMessage>> = _messages.asStateFlow()

    private var locationListener: LocationListener? = null
    private var transmitterJob: Job? = null
    private var linkStateJob: Job? = null
    /**
     * Link started by the last connectLink; sendPacket and disconnectLink route by it, so a new
     * connectionType in the settings takes effect only through triggerReconnect or a restart.
     */
    private var activeLink: String? = null

    /**
     * Time of the last beacon attempt, successful or not. At 0 the elapsed time counts from the
     * epoch, so the first beacon is due at once. Volatile because both the loop and manual-beacon
     * coroutines write it.
     */
    @Volatile
    private var lastBeaconTimeMs = 0L

    // APRS-IS link
    private val aprsIsConnected = MutableStateFlow(false)
    private var aprsIsJob: Job? = null
    private var aprsIsSocket: Socket? = null
    private var aprsIsWriter: Writer? = null

    fun init(context: Context) {
        // Keeping the application context stops the singleton from holding on to an Activity or
        // Service.
        val ctx = context.applicationContext ?: context
        appContext = ctx
        settings = SettingsManager(ctx)
        BleKissManager.init(ctx)
        AprsSymbolManager.init(ctx)
        // Every modem frame enters the common intake marked as RF; calling init again replaces
        // these callbacks rather than adding more.
        BleKissManager.onPacketReceivedCallback = { processIncomingPacket(it, isRf = true) }
        KissIpManager.onPacketReceivedCallback = { processIncomingPacket(it, isRf = true) }
        AudioAfskManager.onPacketReceivedCallback = { processIncomingPacket(it, isRf = true) }
        // With location already granted no permission request goes out, so tracking starts here;
        // otherwise MainActivity's permission callback starts it.
        if (hasLocationPermission(ctx)) startLocationTracking()
    }

    /**
     * Either fine or coarse location permission is enough.
     */
    private fun hasLocationPermission(ctx: Context) =
        listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED }

    // ---------------------------------------------------------
    // EVENT LOG
    // ---------------------------------------------------------

    fun logEvent(type: String, message: String) {
        // A new formatter per call, since SimpleDateFormat is not thread-safe and logEvent runs on
        // many threads.
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        val line = "[$time] [$type] $message"
        Log.i(TAG, line)
        // Newest line first; take drops the oldest once 300 lines are held.
        _logs.update { (listOf(line) + it).take(MAX_LOG_LINES) }
        // Before init there is no files directory, so the line reaches only Logcat and the
        // in-memory list.
        val ctx = appContext ?: return
        synchronized(logFileLock) {
            try {
                File(ctx.filesDir, LOG_FILE_NAME).appendText(line + "\n")
            } catch (e: Exception) {
                Log.w(TAG, "Nie można zapisać pliku logów: ${e.message}")
            }
        }
    }

    fun getLogFileContent(): String {
        // Empty before init or when the file does not exist yet.
        val ctx = appContext ?: return ""
        synchronized(logFileLock) {
            val file = File(ctx.filesDir, LOG_FILE_NAME)
            return if (file.exists()) file.readText() else ""
        }
    }

    fun clearLogFile() {
        val ctx = appContext ?: return
        synchronized(logFileLock) {
            File(ctx.filesDir, LOG_FILE_NAME).writeText("")
        }
    }

    // ---------------------------------------------------------
    // LOCATION
    // ---------------------------------------------------------

    @SuppressLint("MissingPermission")
    fun startLocationTracking() {
        val ctx = appContext ?: return
        // A stored listener means tracking is on, so repeat calls from init and startService
        // register no second listener.
        if (locationListener != null) return
        if (!hasLocationPermission(ctx)) {
            logEvent("ERROR", "Brak uprawnień lokalizacji - śledzenie GPS nie zostało uruchomione.")
            return
        }
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        val listener = LocationListener { location -> _currentLocation.value = location }
        // Only providers the device has are requested; both share one listener, so whichever
        // reports last sets the current location.
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).filter { it in lm.allProviders }
        for (provider in providers) {
            try {
                // Updates are requested every 1000 ms with no minimum distance and delivered on
                // the main looper.
                lm.requestLocationUpdates(provider, 1000L, 0f, listener, Looper.getMainLooper())
                val last = lm.getLastKnownLocation(provider)
                // A cached fix replaces the current one only when newer, so the second provider
                // cannot overwrite a fresher fix from the first.
                if (last != null && (_currentLocation.value?.time ?: 0L) < last.time) {
                    _currentLocation.value = last
                }
            } catch (e: SecurityException) {
                logEvent("ERROR", "Brak dostępu do dostawcy lokalizacji $provider: ${e.message}")
            }
        }
        locationListener = listener
        logEvent("INFO", "Uruchomiono śledzenie lokalizacji (${providers.joinToString()}).")
    }

    fun stopLocationTracking() {
        // Does nothing when tracking is off; clearing the listener lets startLocationTracking
        // register again.
        val listener = locationListener ?: return
        val lm = appContext?.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        lm?.removeUpdates(listener)
        locationListener = null
        logEvent("INFO", "Zatrzymano śledzenie lokalizacji.")
    }

    // ---------------------------------------------------------
    // TRANSMITTER
    // ---------------------------------------------------------

    /**
     * Called by AprsBackgroundService: connects the link chosen in the settings and starts the
     * beacon loop. A second call while running does nothing.
     */
    @Synchronized
    fun startService() {
        // Without init there are no settings and the transmitter stays off.
        val s = settings ?: return
        if (_isTransmitterRunning.value) return
        _isTransmitterRunning.value = true
        // Resetting makes the first automatic beacon due as soon as a fix exists and the link
        // reports connected.
        lastBeaconTimeMs = 0L
        // Returns at once when tracking already runs; otherwise starts it, for example when
        // permission was granted after init.
        startLocationTracking()
        connectLink()
        // The job is kept so stopService can cancel it; the loop also checks the running flag on
        // each pass.
        transmitterJob = scope.launch { beaconLoop() }
        logEvent("INFO", "Nadajnik uruchomiony: ${s.connectionType}, znak ${s.callsignWithSsid}")
    }

    @Synchronized
    fun stopService() {
        if (!_isTransmitterRunning.value) return
        // Clearing the flag first lets a pass in progress leave the loop at its next check.
        _isTransmitterRunning.value = false
        transmitterJob?.cancel()
        transmitterJob = null
        disconnectLink()
        _nextBeaconCountdown.value = 0
        logEvent("INFO", "Nadajnik zatrzymany.")
    }

    /**
     * Reconnects a running link with the settings just saved.
     */
    @Synchronized
    fun triggerReconnect() {
        // Does nothing while stopped. Disconnecting uses the old activeLink, so a change of link
        // type closes the old link before the new one opens.
        if (!_isTransmitterRunning.value) return
        disconnectLink()
        connectLink()
    }

    fun triggerManualBeacon(scope: CoroutineScope) {
        scope.launch(Dispatchers.IO) {
            // Listen-only refuses the manual beacon. Otherwise sendBeacon runs even while the link
            // reports not connected, and its lastBeaconTimeMs update restarts the automatic
            // countdown.
            if (settings?.listenOnly == true) {
                logEvent("TX", "Tryb tylko nasłuch - beacon nie został wysłany.")
                return@launch
            }
            sendBeacon("ręczny")
        }
    }

    fun sendMessage(dest: String, text: String, scope: CoroutineScope) {
        val s = settings ?: return
        val recipient = dest.trim().uppercase(Locale.US)
        // The addressee is upper-cased and cut or padded to nine characters: "sp4msg" becomes
        // "SP4MSG   ", giving the payload ":SP4MSG   :text".
        val addressee = recipient.take(9).padEnd(9, ' ')
        val payload = ":$addressee:$text"
        scope.launch(Dispatchers.IO) {
            val ok = sendPacket(payload)
            _lastTxSuccess.value = ok
            // The outgoing message is listed whether or not sending succeeded; the log line tells
            // which.
            _messages.update { it + AprsMessage(sender = s.callsignWithSsid, recipient = recipient, text = text, isIncoming = false) }
            logEvent("MSG", if (ok) "Wysłano wiadomość do $recipient: $text" else "Błąd wysyłania wiadomości do $recipient")
        }
    }

    private suspend fun beaconLoop() {
        // Bearing of the last successful automatic beacon, used as the baseline for corner
        // pegging.
        var lastCourse: Float? = null
        // delay() ends the loop with a CancellationException once stopService cancels the job
        while (_isTransmitterRunning.value) {
            // Settings are read on every pass, so changes to mode, rates or listen-only apply
            // without a restart.
            val s = settings ?: break
            val loc = _currentLocation.value
            if (s.listenOnly) {
                _nextBeaconCountdown.value = 0
            } else {
                // A beacon 45 s ago gives 45; right after startService lastBeaconTimeMs is 0,
                // elapsedSec equals the epoch seconds and a beacon is due.
                val elapsedSec = ((System.currentTimeMillis() - lastBeaconTimeMs) / 1000L).toInt()
                var due: Boolean
                val rate: Int
                if (s.beaconMode == BEACON_MODE_SMART) {
                    // Location speed is in m/s and 3.6 converts it to km/h; a missing fix counts
                    // as standing still.
                    val speedKmh = (loc?.speed ?: 0f) * 3.6f
                    rate = smartBeaconRate(speedKmh, s)
                    due = elapsedSec >= rate
                    // Corner pegging: a turn sharper than the threshold sends a beacon early
                    val prev = lastCourse
                    // Corner pegging needs a previous beacon course, a speed at or above the low
                    // speed and at least sbMinTurnTime seconds since the last beacon.
                    if (!due && loc != null && prev != null && speedKmh >= s.sbLowSpeed && elapsedSec >= s.sbMinTurnTime) {
                        // Smallest angle between the bearings, 0 to 180: from 350 to 10 degrees,
                        // (10 - 350 + 540) % 360 = 200, minus 180 gives 20.
                        val turn = abs(((loc.bearing - prev + 540f) % 360f) - 180f)
                        // The threshold falls as speed rises: with min angle 30 and slope 240, at
                        // 60 km/h a turn must exceed 30 + 240 / 60 = 34 degrees.
                        due = turn > s.sbMinTurnAngle + s.sbTurnSlope / speedKmh
                    }
                } else {
                    rate = s.updateInterval
                    due = elapsedSec >= rate
                }
                // Beacons wait for the link, so the first one goes out as soon as it is up
                if (due && loc != null && _isConnected.value) {
                    // Only a successful beacon updates lastCourse; sendBeacon sets
                    // lastBeaconTimeMs either way, so a failed beacon also waits a full interval
                    // before the next try.
                    if (sendBeacon("automatyczny")) lastCourse = loc.bearing
                }
                // Computed after a possible send: with rate 60 and a beacon 5 s ago it shows 55;
                // the value is clamped to 0..rate, and a negative rate gives 0.
                val left = rate - ((System.currentTimeMillis() - lastBeaconTimeMs) / 1000L).toInt()
                _nextBeaconCountdown.value = left.coerceIn(0, rate.coerceAtLeast(0))
            }
            delay(1000L)
        }
    }

    /**
     * SmartBeaconing: slow rate below the low speed, fast rate above the high speed, and in between
     * a rate that falls in proportion to speed.
     */
    internal fun smartBeaconRate(speedKmh: Float, s: SettingsManager): Int = when {
        // Between the two speeds the rate is fastRate * highSpeed / speed, truncated to whole
        // seconds: fast rate 60 s and high speed 90 km/h give 120 s at 45 km/h. Exactly the low or
        // high speed also uses this formula.
        speedKmh < s.sbLowSpeed -> s.sbSlowRate
        speedKmh > s.sbHighSpeed -> s.sbFastRate
        else -> (s.sbFastRate * s.sbHighSpeed / speedKmh).toInt()
    }

    internal fun buildPositionPayload(s: SettingsManager, loc: Location): String {
        // The extension is built in the order course/speed, altitude, then the user comment;
        // position and symbol encoding is left to AprsParser.
        val ext = StringBuilder()
        if (s.sendSpeedCourse) {
            // The bearing is rounded to whole degrees; 0 or less becomes 360 and larger values are
            // capped at 360, so 0.3 and 359.6 both give 360 while 90.4 gives 90.
            val course = loc.bearing.roundToInt().let { if (it <= 0) 360 else it.coerceAtMost(360) }
            // m/s to knots: 10 m/s is 19.44 kn, sent as 019; clamped to three digits.
            val speedKnots = (loc.speed * 1.943844f).roundToInt().coerceIn(0, 999)
            ext.append(String.format(Locale.US, "%03d/%03d", course, speedKnots))
        }
        if (s.sendAltitude) {
            // Metres to feet in six digits: 100 m is 328 ft, "/A=000328"; negative altitudes
            // become 0.
            ext.append(String.format(Locale.US, "/A=%06d", (loc.altitude * 3.28084).roundToInt().coerceIn(0, 999999)))
        }
        // Empty icon settings fall back to '/' and '>'.
        val table = s.iconTable.firstOrNull() ?: '/'
        val symbol = s.iconSymbol.firstOrNull() ?: '>'
        return AprsParser.formatPositionPayload(loc.latitude, loc.longitude, table, symbol, ext.toString() + s.comment)
    }

    private fun sendBeacon(reason: String): Boolean {
        val s = settings ?: return false
        val loc = _currentLocation.value
        // Without a fix nothing is sent, the failure shows in lastTxSuccess and lastBeaconTimeMs
        // stays unchanged.
        if (loc == null) {
            logEvent("ERROR", "Brak pozycji GPS - beacon nie został wysłany.")
            _lastTxSuccess.value = false
            return false
        }
        val payload = buildPositionPayload(s, loc)
        val ok = sendPacket(payload)
        lastBeaconTimeMs = System.currentTimeMillis()
        _lastTxSuccess.value = ok
        logEvent("TX", if (ok) "Wysłano beacon ($reason): $payload" else "Błąd wysyłania beaconu ($reason)")
        return ok
    }

    /**
     * Sends one APRS payload from our callsign over the link in use.
     */
    private fun sendPacket(payload: String): Boolean {
        val s = settings ?: return false
        val call = s.callsignWithSsid
        // A blank callsign blocks sending on every link; the event log records why.
        if (call.isBlank()) {
            logEvent("ERROR", "Brak znaku wywoławczego w ustawieniach.")
            return false
        }
        // Routes by activeLink rather than the current setting, so packets go to the link actually
        // connected; before startService or after stopService activeLink is null and nothing is
        // sent.
        return when (activeLink) {
            CONNECTION_BLE -> BleKissManager.sendAprsPacket(call, s.bleDigiPath, DESTINATION, payload)
            CONNECTION_AFSK -> AudioAfskManager.sendAprsPacket(call, s.afskDigiPath, DESTINATION, payload)
            CONNECTION_KISS_IP -> KissIpManager.sendAprsPacket(call, s.kissIpDigiPath, DESTINATION, payload)
            // APRS-IS gets the whole TNC2 line with the TCPIP* path, for example
            // N0CALL-9>AP3VSS,TCPIP*:payload.
            CONNECTION_INTERNET -> sendAprsIsLine("$call>$DESTINATION,TCPIP*:$payload")
            else -> {
                logEvent("ERROR", "Nadajnik wyłączony - brak aktywnego połączenia.")
                false
            }
        }
    }

    // ---------------------------------------------------------
    // LINKS
    // ---------------------------------------------------------

    private fun connectLink() {
        val ctx = appContext ?: return
        val s = settings ?: return
        val type = s.connectionType
        // Recorded before connecting so sendPacket and disconnectLink match the link started here.
        activeLink = type
        // Any earlier mirror is cancelled so that only the new link's state feeds _isConnected.
        linkStateJob?.cancel()
        linkStateJob = scope.launch {
            when (type) {
                CONNECTION_BLE -> BleKissManager.connectionState.collect { _isConnected.value = it == BleConnectionState.CONNECTED }
                // For AFSK a running receiver counts as connected.
                CONNECTION_AFSK -> AudioAfskManager.isRxRunning.collect { _isConnected.value = it }
                CONNECTION_KISS_IP -> KissIpManager.connectionState.collect { _isConnected.value = it == KissIpConnectionState.CONNECTED }
                else -> aprsIsConnected.collect { _isConnected.value = it }
            }
        }
        when (type) {
            CONNECTION_BLE -> {
                val address = s.bleDeviceAddress.trim()
                if (address.isEmpty()) {
                    logEvent("ERROR", "Nie wybrano modemu BLE.")
                } else if (BleKissManager.connectedDeviceAddress.value != address || BleKissManager.connectionState.value !in listOf(BleConnectionState.CONNECTING, BleConnectionState.CONNECTED)) {
                    BleKissManager.connect(ctx, address)
                }
            }
            // start returns false when the microphone cannot be opened; activeLink still names
            // AFSK.
            CONNECTION_AFSK -> if (!AudioAfskManager.start(ctx)) logEvent("ERROR", "Nie można uruchomić modemu AFSK (mikrofon).")
            CONNECTION_KISS_IP -> KissIpManager.connect(s.kissIpHost, s.kissIpPort)
            else -> startAprsIs()
        }
        logEvent("INFO", "Łączenie: $type")
    }

    private fun disconnectLink() {
        // The mirror is cancelled first so the old link's state cannot overwrite the false set at
        // the end.
        linkStateJob?.cancel()
        linkStateJob = null
        when (activeLink) {
            CONNECTION_BLE -> BleKissManager.disconnect()
            CONNECTION_AFSK -> AudioAfskManager.stop()
            CONNECTION_KISS_IP -> KissIpManager.disconnect()
            CONNECTION_INTERNET -> stopAprsIs()
        }
        activeLink = null
        _isConnected.value = false
    }

    private fun startAprsIs() {
        val s = settings ?: return
        // Each session runs until the server closes it or an error occurs; the socket is then
        // closed and the next attempt follows 10 s later, until stopAprsIs cancels the job.
        aprsIsJob = scope.launch {
            while (isActive) {
                try {
                    runAprsIsSession(s)
                } catch (e: Exception) {
                    // After cancellation the closed socket makes the session throw; the isActive
                    // check keeps that out of the log.
                    if (isActive) logEvent("ERROR", "APRS-IS ${s.server}:${s.port}: ${e.message}")
                }
                closeAprsIsSocket()
                if (isActive) delay(APRS_IS_RECONNECT_MS)
            }
        }
    }

    private fun CoroutineScope.runAprsIsSession(s: SettingsManager) {
        val socket = Socket()
        // The socket is published before the blocking connect so closeAprsIsSocket can close it
        // from another thread and unblock connect or readLine.
        synchronized(aprsIsLock) { aprsIsSocket = socket }
        socket.connect(InetSocketAddress(s.server, s.port), 10_000)
        val writer = socket.getOutputStream().bufferedWriter(Charsets.UTF_8)
        val reader = socket.getInputStream().bufferedReader(Charsets.UTF_8)
        // The generated passcode is computed from the callsign without SSID; a custom one is sent
        // as typed after trimming.
        val passcode = if (s.customPasscodeEnabled) s.passcode.trim() else AprsParser.generatePasscode(s.callsign).toString()
        val loc = _currentLocation.value
        // The filter joins the login only when a fix exists; 52.2, 21.0 and range 50 give " filter
        // r/52.2000/21.0000/50".
        val filter = if (loc != null) " ${rangeFilter(loc, s)}" else ""
        synchronized(aprsIsLock) {
            writer.write("user ${s.callsignWithSsid} pass $passcode vers ActiveAPRS $APP_VERSION$filter\r\n")
            writer.flush()
            // The writer is published only after the login is flushed, so sendAprsIsLine cannot
            // send a packet ahead of the login.
            aprsIsWriter = writer
        }
        aprsIsConnected.value = true
        logEvent("APRS-IS", "Połączono z ${s.server}:${s.port} jako ${s.callsignWithSsid}")
        if (loc == null) {
            // No fix at login: the range filter follows with the first one
            launch {
                // Launched in the receiver scope, so cancelling aprsIsJob cancels it too; the
                // filter goes out as a '#' command line.
                val first = _currentLocation.filterNotNull().first()
                sendAprsIsLine("#${rangeFilter(first, s)}")
            }
        }
        while (true) {
            // readLine returns null when the server closes; a socket closed by stopAprsIs throws
            // instead.
            val line = reader.readLine() ?: break
            // Lines starting with '#' come from the server; only logresp lines reach the event
            // log, the rest go to Logcat.
            if (line.startsWith("#")) {
                Log.d(TAG, "APRS-IS: $line")
                if (line.contains("logresp")) logEvent("APRS-IS", line.removePrefix("#").trim())
            } else {
                processIncomingPacket(line, isRf = false)
            }
        }
        logEvent("APRS-IS", "Serwer zamknął połączenie.")
    }

    private fun rangeFilter(loc: Location, s: SettingsManager) =
        String.format(Locale.US, "filter r/%.4f/%.4f/%d", loc.latitude, loc.longitude, s.filterRange)

    private fun sendAprsIsLine(line: String): Boolean = synchronized(aprsIsLock) {
        // No writer means no logged-in session; the line is dropped and false returned.
        val writer = aprsIsWriter ?: return false
        try {
            writer.write(line + "\r\n")
            writer.flush()
            true
        } catch (e: Exception) {
            Log.w(TAG, "APRS-IS write failed: ${e.message}")
            false
        }
    }

    private fun closeAprsIsSocket() {
        synchronized(aprsIsLock) {
            // Close errors are ignored; socket and writer are cleared together under the lock, so
            // a concurrent send sees either a live writer or none.
            try {
                aprsIsSocket?.close()
            } catch (e: Exception) {
            }
            aprsIsSocket = null
            aprsIsWriter = null
        }
        // The mirror turns this into _isConnected false while APRS-IS is the active link.
        aprsIsConnected.value = false
    }

    private fun stopAprsIs() {
        // Cancelling first ends the reconnect loop; closing the socket then ends a blocked connect
        // or read.
        aprsIsJob?.cancel()
        aprsIsJob = null
        closeAprsIsSocket()
    }

    // ---------------------------------------------------------
    // PACKET INTAKE
    // ---------------------------------------------------------

    /**
     * Takes one TNC2 line (SRC>DEST,PATH:payload) from any link: messages to us, telemetry
     * definitions, positions (with weather and telemetry) and bare telemetry frames.
     */
    fun processIncomingPacket(line: String, isRf: Boolean) {
        val raw = line.trim()
        // Lines starting with '#' are APRS-IS server comments and are skipped.
        if (raw.isEmpty() || raw.startsWith("#")) return
        // Messages are tried first; a line parsed as a message never becomes a station.
        val message = AprsParser.parseMessage(raw)
        if (message != null) {
            val recipient = message.recipient.uppercase(Locale.US)
            // When TelemetryParser accepts the text as a definition for the addressed station, it
            // keeps it and the line ends here; the test's PARM and EQNS lines take this path.
            if (TelemetryParser.parseMetaMessage(recipient, message.text)) {
                Log.d(TAG, "Telemetry definition for $recipient: ${message.text}")
                return
            }
            val s = settings ?: return
            // Kept only when addressed to our callsign with or without SSID: for N0CALL-9 both
            // N0CALL-9 and N0CALL match, and messages to others are dropped.
            if (s.callsign.isNotEmpty() && (recipient == s.callsignWithSsid || recipient == s.callsign)) {
                val sender = AprsParser.sanitizeSenderCallsign(message.sender)
                _messages.update { it + message.copy(sender = sender, recipient = recipient) }
                logEvent("MSG", "Wiadomość od $sender: ${message.text}")
            }
            return
        }

        // Telemetry is sought in the payload after the first ':', which ends the TNC2 header.
        val telemetry = AprsParser.parseTelemetryFromText(raw.substringAfter(":", ""))
        val station = AprsParser.parsePosition(raw)
        if (station != null) {
            val withRf = station.copy(isRf = isRf)
            // Telemetry inside a position packet is decoded with the definitions stored for that
            // callsign.
            putStation(if (telemetry != null) withTelemetry(withRf, telemetry) else withRf)
        } else if (telemetry != null) {
            val sender = AprsParser.sanitizeSenderCallsign(raw.substringBefore(">"))
            // Bare telemetry updates only a station already listed; from an unknown sender it is
            // dropped, so a T# frame must follow that station's position.
            val known = _activeStations.value.firstOrNull { it.callsign == sender } ?: return
            // The update refreshes timestamp and raw packet but keeps the last known position.
            putStation(withTelemetry(known, telemetry).copy(timestamp = System.currentTimeMillis(), rawPacket = raw))
        }
    }

    private fun withTelemetry(station: AprsStation, t: TelemetryData): AprsStation {
        // The second part of decodeTelemetry's result is not used here.
        val (decoded, _) = TelemetryParser.decodeTelemetry(station.callsign, t.seq, t.rawVals, t.bits)
        return station.copy(telemetrySeq = t.seq, telemetryRawVals = t.rawVals, telemetryDecodedVals = decoded, telemetryBits = t.bits)
    }

    private fun putStation(station: AprsStation) {
        // Newest first with one entry per callsign: a new report from SP1POS moves it to the front
        // and replaces its older entry.
        _activeStations.update { list -> listOf(station) + list.filter { it.callsign != station.callsign } }
    }
}
