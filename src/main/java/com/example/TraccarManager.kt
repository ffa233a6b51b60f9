/*
 * Sends the device's position to a Traccar-style HTTP server as GET query frames while
 * transmission is switched on. start() launches three coroutines on a shared IO scope: a one-off
 * start frame after a short pause, a collector on AprsManager.currentLocation that sends when the
 * distance or interval threshold is met, and a one-second ticker that sends on the interval alone.
 * Each path ends in sendFrame, which builds the URL, performs the request and updates the
 * StateFlows the UI observes. stop() clears the transmitting flag and cancels the two tracked
 * jobs. The flag, last-sent time and last-sent location are shared by every path and decide
 * whether another frame is due.
 */
package com.example

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.os.BatteryManager
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request

object TraccarManager {
    /**
     * SupervisorJob keeps a failure in one launched coroutine from cancelling the others; the
     * scope itself is never cancelled, so stop() cancels only the jobs it holds.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .build()

    /**
     * Kept so stop() can cancel the collector and ticker; both are null while idle.
     */
    private var trackingJob: Job? = null
    private var tickerJob: Job? = null

    // State properties
    private val _isTransmitting = MutableStateFlow(false)
    /**
     * Read by every sending path as well as the UI, so clearing it halts sends even from
     * coroutines that are not cancelled.
     */
    val isTransmitting: StateFlow<Boolean> = _isTransmitting.asStateFlow()

    private val _sentFramesCount = MutableStateFlow(0)
    val sentFramesCount: StateFlow<Int> = _sentFramesCount.asStateFlow()

    private val _lastSentTimeMs = MutableStateFlow(0L)
    /**
     * Zero means nothing has gone out since start(), which both the start-frame check and the
     * interval checks depend on.
     */
    val lastSentTimeMs: StateFlow<Long> = _lastSentTimeMs.asStateFlow()

    private val _lastSentTimeStr = MutableStateFlow("--:--:--")
    /**
     * Set only after a successful HTTP response, unlike lastSentTimeMs.
     */
    val lastSentTimeStr: StateFlow<String> = _lastSentTimeStr.asStateFlow()

    private val _lastSentLocation = MutableStateFlow<Location?>(null)
    /**
     * The origin for the distance check; null means no frame has been attempted yet.
     */
    val lastSentLocation: StateFlow<Location?> = _lastSentLocation.asStateFlow()

    /**
     * Starts transmitting position frames.
     */
    @Synchronized
    fun start(context: Context) {
        // start() and stop() are @Synchronized on the object, so this check and the set below
        // cannot interleave with another start or stop.
        if (_isTransmitting.value) return

        _isTransmitting.value = true
        // Counters reset on every start, so statistics cover only the current session.
        _sentFramesCount.value = 0
        _lastSentTimeMs.value = 0L
        _lastSentTimeStr.value = "--:--:--"

        // The coroutines outlive this call, so they hold the application context rather than the
        // one passed in.
        val appContext = context.applicationContext
        val settings = SettingsManager(appContext)

        // Make sure location tracking is running
        try {
            // A failure here is swallowed; transmission still starts and simply sends nothing
            // until a non-null location arrives.
            AprsManager.startLocationTracking()
        } catch (e: Exception) {
            // Ignore
        }

        scope.launch {
            // The 500 ms pause gives location tracking time to publish a fix; with no fix by then,
            // after a stop, or once a frame has gone out, no start frame is sent.
            delay(500L)
            val startLoc = AprsManager.currentLocation.value
            if (startLoc != null && _isTransmitting.value && _lastSentTimeMs.value == 0L) {
                sendFrame(appContext, settings, startLoc, "start")
            }
        }

        // Monitor GPS changes (distance / time based filter)
        trackingJob = scope.launch {
            AprsManager.currentLocation.collect { currentLoc ->
                if (currentLoc != null && _isTransmitting.value) {
                    val lastLoc = _lastSentLocation.value
                    // With no previous frame the distance is Float.MAX_VALUE, which meets any
                    // finite threshold, so the first fix is sent at once and labelled with the
                    // distance reason.
                    val distance = if (lastLoc != null) {
                        currentLoc.distanceTo(lastLoc)
                    } else {
                        Float.MAX_VALUE
                    }

                    // After a reset _lastSentTimeMs is 0, so this is the whole epoch time and
                    // always exceeds the interval; otherwise, e.g. sent 30 s ago with a 60 s
                    // interval, 30000 < 60000 and only distance can trigger.
                    val timeSinceLastSent = System.currentTimeMillis() - _lastSentTimeMs.value
                    val intervalMs = settings.traccarIntervalSeconds * 1000L

                    // Condition 1: distance threshold reached
                    val distanceThresholdReached = distance >= settings.traccarDistanceMeters
                    // Condition 2: interval threshold reached
                    val intervalThresholdReached = timeSinceLastSent >= intervalMs

                    if (lastLoc == null || distanceThresholdReached || intervalThresholdReached) {
                        // Distance wins the label when both thresholds are met; otherwise the
                        // interval reason is used.
                        val reason = if (distanceThresholdReached) {
                            "odległość (${distance.toInt()}m)"
                        } else {
                            "czas"
                        }
                        sendFrame(appContext, settings, currentLoc, reason)
                    }
                }
            }
        }

        // Monitor interval ticker
        tickerJob = scope.launch {
            // Polls once a second so a frame goes out on time even when the location flow emits
            // nothing new, for example while stationary.
            while (isActive && _isTransmitting.value) {
                delay(1000L)
                val timeSinceLastSent = System.currentTimeMillis() - _lastSentTimeMs.value
                val intervalMs = settings.traccarIntervalSeconds * 1000L
                if (timeSinceLastSent >= intervalMs) {
                    val currentLoc = AprsManager.currentLocation.value
                    if (currentLoc != null && _isTransmitting.value) {
                        // Sends the latest cached fix, which may be the same one sent last time.
                        sendFrame(appContext, settings, currentLoc, "interwał (${settings.traccarIntervalSeconds}s)")
                    }
                }
            }
        }

        AprsManager.logEvent("TRACCAR", "Rozpoczęto nadawanie ramek Traccar (co ${settings.traccarIntervalSeconds}s lub ${settings.traccarDistanceMeters}m)")
    }

    /**
     * Stops transmitting position frames.
     */
    @Synchronized
    fun stop() {
        // Ignored when already stopped, so the final log line is written once per session.
        if (!_isTransmitting.value) return
        _isTransmitting.value = false
        trackingJob?.cancel()
        trackingJob = null
        tickerJob?.cancel()
        tickerJob = null
        AprsManager.logEvent("TRACCAR", "Zatrzymano nadawanie ramek Traccar. Łącznie wysłano: ${_sentFramesCount.value} ramek")
    }

    /**
     * Called from three coroutines that may overlap; it runs the blocking request on the IO
     * dispatcher and reports every failure through logEvent instead of throwing.
     */
    private suspend fun sendFrame(context: Context, settings: SettingsManager, location: Location, reason: String) {
        withContext(Dispatchers.IO) {
            try {
                // A blank device ID falls back to the callsign with SSID.
                val identifier = settings.traccarDeviceId.ifBlank { settings.callsignWithSsid }
                var baseUrl = settings.traccarServerUrl.trim()

                // Ensure protocol is present
                if (!baseUrl.startsWith("http://", true) && !baseUrl.startsWith("https://", true)) {
                    baseUrl = "http://" + baseUrl
                }

                // Ensure trailing slash or query parameter start
                val separator = if (baseUrl.contains("?")) "&" else "/?"
                val cleanBaseUrl = if (baseUrl.endsWith("?") || baseUrl.endsWith("&")) {
                    baseUrl
                } else {
                    baseUrl + separator
                }

                // ISO 8601 timestamp in UTC
                val sdfIso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }
                // A non-positive fix time falls back to the current clock.
                val timestamp = if (location.time > 0) {
                    sdfIso.format(Date(location.time))
                } else {
                    sdfIso.format(Date(System.currentTimeMillis()))
                }

                // Extract metrics
                // Location speed is in m/s, sent in knots (1 m/s = 1.943844 knots)
                val speedKnots = (location.speed * 1.943844f).coerceAtLeast(0f)
                // Rounded then clamped, e.g. 359.6 becomes 360; 10 m/s above gives 19.4 knots.
                val bearing = location.bearing.roundToInt().coerceIn(0, 360)
                val altitude = location.altitude
                val accuracy = location.accuracy
                
                // HDOP is approximated as accuracy / 5
                val hdop = (location.accuracy / 5.0f).coerceAtLeast(0.5f)

                // Battery Level
                val battPercent = getBatteryLevel(context)

                // Encode parameters
                val encodedDevice = URLEncoder.encode(identifier, "UTF-8")
                // Encoding turns the colons of the timestamp into percent escapes.
                val encodedTimestamp = URLEncoder.encode(timestamp, "UTF-8")

                val queryBuilder = StringBuilder()
                queryBuilder.append("deviceid=").append(encodedDevice)
                queryBuilder.append("&lat=").append(String.format(Locale.US, "%.6f", location.latitude))
                queryBuilder.append("&lon=").append(String.format(Locale.US, "%.6f", location.longitude))
                queryBuilder.append("&timestamp=").append(encodedTimestamp)
                queryBuilder.append("&speed=").append(String.format(Locale.US, "%.1f", speedKnots))
                queryBuilder.append("&bearing=").append(bearing)
                queryBuilder.append("&altitude=").append(String.format(Locale.US, "%.1f", altitude))
                queryBuilder.append("&accuracy=").append(String.format(Locale.US, "%.1f", accuracy))
                queryBuilder.append("&hdop=").append(String.format(Locale.US, "%.1f", hdop))
                queryBuilder.append("&batt=").append(battPercent)

                val finalUrl = cleanBaseUrl + queryBuilder.toString()

                val request = Request.Builder()
                    .url(finalUrl)
                    .get()
                    .header("User-Agent", "ActiveAPRS-TraccarClient/1.4")
                    .build()

                // execute() blocks this IO thread for up to the client's 12-second connect and
                // read timeouts.
                val response = httpClient.newCall(request).execute()
                val responseCode = response.code
                val isSuccessful = response.isSuccessful
                // Closed before any state changes; the body is never read.
                response.close()

                // Update statistics
                _lastSentTimeMs.value = System.currentTimeMillis()
                // Time and location advance even on a non-2xx reply, so a rejected frame still
                // resets the interval and the distance origin.
                _lastSentLocation.value = location
                // Local time for display, whereas the sent timestamp is UTC.
                val sentTime = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())

                // The counter and display string change only on a 2xx response.
                if (isSuccessful) {
                    _sentFramesCount.value += 1
                    _lastSentTimeStr.value = sentTime
                    AprsManager.logEvent("TRACCAR", "Wysłano pozycję do Traccar ($sentTime, $reason, kod $responseCode)")
                } else {
                    AprsManager.logEvent("TRACCAR", "Błąd odpowiedzi serwera Traccar: HTTP $responseCode")
                }
            } catch (e: Exception) {
                // An exception leaves the last-sent time unchanged, so the ticker will try again
                // on its next one-second tick.
                AprsManager.logEvent("TRACCAR", "Błąd wysyłania ramki do Traccar: ${e.message}")
            }
        }
    }

    /**
     * Returns a percentage, trying BatteryManager first and then the sticky battery broadcast.
     */
    private fun getBatteryLevel(context: Context): Int {
        try {
            // Approach 1: BatteryManager
            val bm = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
            val levelFromBm = bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1
            // The -1 default covers a missing service; any value outside 0..100 moves on to the
            // broadcast.
            if (levelFromBm in 0..100) {
                return levelFromBm
            }

            // Approach 2: Intent.ACTION_BATTERY_CHANGED sticky broadcast
            val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            // A null receiver only reads the current sticky intent without registering anything.
            val batteryStatus = context.registerReceiver(null, ifilter)
            val level = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
            val scale = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
            if (level >= 0 && scale > 0) {
                // e.g. level 150 with scale 200 gives 75.
                return (level / scale.toFloat() * 100).toInt()
            }
        } catch (e: Exception) {
            // Fall back to 100
        }
        // 100 is reported when both sources give nothing usable or throw.
        return 100
    }
}
