/*
 * Hosts the whole Compose user interface of the tracker. On creation it initializes AprsManager,
 * asks for the runtime permissions that are still missing, and shows a splash screen followed by a
 * five-tab scaffold. Flows from AprsManager are collected as lifecycle-aware state and passed down
 * to each tab screen. Callbacks from the screens either write back into state held here (current
 * tab, highlighted map point, message recipient, sort order) or call AprsManager and
 * BleKissManager directly. The permission launcher starts location tracking once a location
 * permission is granted, and a companion flag keeps the splash from being shown again while the
 * process lives.
 */
package com.example

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ui.theme.MyApplicationTheme
import java.util.Locale
import kotlinx.coroutines.delay
import org.osmdroid.util.GeoPoint

class MainActivity : ComponentActivity() {

    /**
     * Registered as a property initializer, so registration happens before the activity starts, as
     * the Activity Result API requires. The callback's map holds entries only for the permissions
     * that were passed to launch.
     */
    private val requestPermissionLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val locationGranted = permissions[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                permissions[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        val notificationGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions[Manifest.permission.POST_NOTIFICATIONS] == true
        } else {
            true
        }
        // Either fine or coarse location is enough to start tracking; when both are denied, the
        // user only gets a toast and a log entry, and nothing retries the request.
        if (locationGranted) {
            AprsManager.logEvent("INFO", "Uprawnienia lokalizacji przyznane.")
            AprsManager.startLocationTracking()
        } else {
            Toast.makeText(this, "Wymagane uprawnienia lokalizacji!", Toast.LENGTH_LONG).show()
            AprsManager.logEvent("ERROR", "Brak uprawnień GPS! Pozycja nie może zostać wysłana.")
        }
    }

    /**
     * The order matters: the manager is initialized, then permissions are checked, and only then
     * is the UI built, which reads manager flows on its first composition.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Must run before anything below reads AprsManager flows, starts location tracking or
        // reads the log file.
        AprsManager.init(this)

        // Runs on every creation, including after rotation, but launches a request only when at
        // least one permission is still missing.
        checkAndRequestPermissions()

        setContent {
            MyApplicationTheme {
                val scope = rememberCoroutineScope()

                // Remembered, so one SettingsManager serves this composition across
                // recompositions; a recreated activity builds a new one.
                val settings = remember { SettingsManager(this@MainActivity) }

                // --- OBSŁUGA STANÓW NAWIGACYJNYCH I FLAGI UI ---
                // Natychmiastowe sczytanie języka z dysku, by ekran startowy wystartował z poprawnym tłumaczeniem!
                var language by remember { mutableStateOf(settings.language) }
                // Drives the tab labels below. It only changes when onApplyConfig copies
                // settings.language back into language, so saving settings relabels the bar.
                val isEn = language == "ENGLISH"

                // Zapamiętywanie wybranej zakładki po obrocie ekranu
                var currentTab by rememberSaveable { mutableStateOf(AprsTab.BEACON) }
                // Read once via value rather than collected, because it only seeds the initial
                // splash decision.
                val isTxRunning = AprsManager.isTransmitterRunning.value

                // Flaga czy pokazać Splash Screen
                var showSplashScreen by rememberSaveable { mutableStateOf(!isTxRunning && !hasShownSplashScreen) }

// Sortowanie listy stacji
                var stationsSortBy by rememberSaveable { mutableStateOf("CZAS") }

// Wybrany znak odbiorcy do wysyłki wiadomości pisemnej z Mapy / Stacji
                var targetRecipientCallsign by rememberSaveable { mutableStateOf<String?>(null) }

                // Each of these recomposes the screen when its flow emits, and collection pauses
                // while the activity is below STARTED.
                val isTransmitterRunning by AprsManager.isTransmitterRunning.collectAsStateWithLifecycle()
                val isConnected by AprsManager.isConnected.collectAsStateWithLifecycle()
                val lastTxSuccess by AprsManager.lastTxSuccess.collectAsStateWithLifecycle()
                val activeStations by AprsManager.activeStations.collectAsStateWithLifecycle()
                val messages by AprsManager.messages.collectAsStateWithLifecycle()
                val logs by AprsManager.logs.collectAsStateWithLifecycle()
                val currentLoc by AprsManager.currentLocation.collectAsStateWithLifecycle()

                // Odliczanie do następnego beaconu
                val nextBeaconCountdown by AprsManager.nextBeaconCountdown.collectAsStateWithLifecycle()

                // --- SPRZĘGNIĘCIE SPLASH SCREENA Z LIVE STANIEM NADAJNIKA ---
                LaunchedEffect(isTransmitterRunning) {
                    // The splash is only hidden here, never shown again, so a transmitter that
                    // starts while the splash is up dismisses it at once.
                    if (isTransmitterRunning) {
                        showSplashScreen = false
                    }
                }

// Stan zawartości pliku logów
                var logContent by remember { mutableStateOf("") }

// Zapamiętanie klikniętej stacji z listy Stacji, żeby po przejściu do zakładki Mapy ją podświetlić!
                var highlightedMapStationCoordinate by remember { mutableStateOf<GeoPoint?>(null) }

// Stan przełącznika "Ulubione" na Mapie
                var mapFavoritesOnly by rememberSaveable { mutableStateOf(false) }

// Odczyt preferencji blokady ekranu z pamięci
                var keepScreenOn by remember { mutableStateOf(settings.keepScreenOn) }

// Włącza lub wyłącza blokadę wygaszania ekranu przy zmianie preferencji
                val window = this@MainActivity.window
                // Keyed on keepScreenOn. Each change disposes the previous effect, which clears
                // the flag, and then applies the new value. Leaving the composition also clears
                // the flag, so the window never keeps the flag after this UI is gone.
                DisposableEffect(keepScreenOn) {
                    if (keepScreenOn) {
                        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    } else {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    }
                    onDispose {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    }
                }

// Wczytanie zawartości pliku logów przy starcie
                LaunchedEffect(Unit) {
                    // The log file is read once when the composition starts. After that it is
                    // refreshed only by the clear and refresh callbacks of the settings tab.
                    logContent = AprsManager.getLogFileContent()
                }

                // --- RENDEROWANIE EKRANÓW ---
                if (showSplashScreen) {
                    // On the splash, the system back gesture acts the same as a tap or the
                    // timeout: it dismisses the splash to the Beacon tab instead of leaving the
                    // app.
                    BackHandler {
                        // The process-wide flag stops a later activity instance with no saved
                        // state from showing the splash again.
                        hasShownSplashScreen = true
                        currentTab = AprsTab.BEACON
                        showSplashScreen = false
                    }
                    // The version string is drawn in the bottom-right corner, and the lambda is
                    // the shared dismiss action.
                    SplashScreen("ver 1.4.1") {
                        hasShownSplashScreen = true
                        currentTab = AprsTab.BEACON
                        showSplashScreen = false
                    }
                } else {

                    // AKTYWACJA PRZYCISKU WSTECZ (PRZEJŚCIE DO POCZĄTKOWEGO KONTEKSTU)
// Złapanie systemowej strzałki "Wstecz" (fizycznego przycisku poziomo na pasku gestów)
                    BackHandler {
                        // Back goes from any other tab to Beacon. From Beacon the task is sent to
                        // the background instead of being finished, so the background service
                        // keeps running.
                        if (currentTab != AprsTab.BEACON) {
                            // Klik "Wstecz" przenosi użytkownika z 4 dodatkowych zakładek do głównego widoku Beacon!
                            currentTab = AprsTab.BEACON
                        } else {
                            // Jesteśmy już w głównym widoku Beacon, więc rozkaz "Wstecz" spowoduje
                            // schowanie całej aplikacji na zapleczu systemowym, BEZ ZATRZYMYWANIA FOREGROUND SERVICE!
                            moveTaskToBack(true)
                        }
                    }

                    // The bottom bar sits in the scaffold slot, and the tab content is padded by
                    // innerPadding so it never slides under the bar.
                    Scaffold(
                        modifier = Modifier.fillMaxSize(),
                        bottomBar = {
                            NavigationBar(
                                modifier = Modifier.testTag("bottom_nav"),
                                containerColor = MaterialTheme.colorScheme.background,
                                tonalElevation = 0.dp
                            ) {
                                // Iterates the enum in declaration order. The when below is
                                // exhaustive, so a new AprsTab value needs a label here to
                                // compile.
                                AprsTab.values().forEach { tab ->
                                    val label = when (tab) {
                                        AprsTab.BEACON -> "Beacon"
                                        AprsTab.MAP -> if (isEn) "Map" else "Mapa"
                                        AprsTab.STATIONS -> if (isEn) "Stations" else "Stacje"
                                        // Beacon and Text use the same label in both languages;
                                        // the other tabs switch between the Polish and English
                                        // labels on isEn.
                                        AprsTab.MESSAGES -> "Text"
                                        AprsTab.SETTINGS -> if (isEn) "Settings" else "Opcje"
                                    }
                                    // Selection is derived from currentTab only, so the callbacks
                                    // that change currentTab also move the highlight.
                                    val selected = currentTab == tab

                                    // BARWY DOLNEGO MENU
                                    NavigationBarItem(
                                        selected = selected,
                                        onClick = { currentTab = tab },
                                        icon = { Icon(tab.icon, contentDescription = label) },
                                        label = { Text(text = label, style = MaterialTheme.typography.labelSmall) },
                                        modifier = Modifier.testTag("nav_tab_${tab.name.lowercase(Locale.US)}"),
                                        colors = NavigationBarItemDefaults.colors(
                                            // Zaznaczona zakładka: akcentują swoimi barwnymi kolorami
                                            selectedIconColor = MaterialTheme.colorScheme.primary,
                                            selectedTextColor = MaterialTheme.colorScheme.primary,

                                            // Kolor tła zaznaczonej zakładki (na podstawie wybranego skina motywu!)
                                            indicatorColor = MaterialTheme.colorScheme.surfaceVariant,

                                            // Niezaznaczone zakładki
                                            unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                            unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant
                                        )
                                    )
                                }
                            }
                        }
                    ) { innerPadding ->
                        Box(
                            modifier = Modifier.padding(innerPadding),
                            contentAlignment = Alignment.TopStart
                        ) {
                            // Only the selected tab's screen stays in the composition. State
                            // survives a tab switch only when it is held here, such as sort order,
                            // highlight, favorites filter and recipient.
                            when (currentTab) {
                                AprsTab.BEACON -> {
                                    // Captures isTransmitterRunning as of this composition.
                                    // Because the flow is collected, the lambda is rebuilt
                                    // whenever the running state changes.
                                    val onToggleTx: () -> Unit = {
                                        val intent = Intent(this@MainActivity, AprsBackgroundService::class.java)
                                        if (isTransmitterRunning) {
                                            // Stops both the Android service and the manager's own
                                            // state, so the running flag can fall back to false.
                                            stopService(intent)
                                            AprsManager.stopService()
                                        } else {
                                            // The permission request is asynchronous, so the
                                            // service start below does not wait for the user's
                                            // answer.
                                            checkAndRequestPermissions()
                                            // From API 26, a service started while the app may be
                                            // in the background must use startForegroundService,
                                            // and the service must then promote itself to the
                                            // foreground.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                startForegroundService(intent)
                                            } else {
                                                startService(intent)
                                            }
                                        }
                                    }

                                    // Manual beacons run in the composition's coroutine scope, so
                                    // they are cancelled if this UI leaves the composition.
                                    BeaconScreen(
                                        currentLocation = currentLoc,
                                        isRunning = isTransmitterRunning,
                                        isConnected = isConnected,
                                        lastTxSuccess = lastTxSuccess,
                                        nextBeaconCountdown = nextBeaconCountdown,
                                        onToggleTransmission = onToggleTx,
                                        onManualBeacon = { AprsManager.triggerManualBeacon(scope) },
                                        settings = settings
                                    )
                                }

                                AprsTab.STATIONS -> {
                                    // Tapping a station stores its coordinates and jumps to the
                                    // Map tab, where the point is highlighted. The message action
                                    // stores the callsign as recipient and jumps to Messages.
                                    StationsScreen(
                                        activeStations = activeStations,
                                        currentLocation = currentLoc,
                                        sortBy = stationsSortBy,
                                        onSortByChange = { stationsSortBy = it },
                                        onStationClick = { station ->
                                            highlightedMapStationCoordinate = GeoPoint(station.latitude, station.longitude)
                                            currentTab = AprsTab.MAP
                                        },
                                        onStationMessage = { callsign ->
                                            targetRecipientCallsign = callsign
                                            currentTab = AprsTab.MESSAGES
                                        }
                                    )
                                }

                                AprsTab.MAP -> {
                                    // The highlight stays set until the map calls onClearHighlight
                                    // or another marker or station replaces it. The favorites
                                    // toggle lives here, so it survives tab switches.
                                    MapScreen(
                                        currentLocation = currentLoc,
                                        activeStations = activeStations,
                                        settings = settings,
                                        targetStationCoordinate = highlightedMapStationCoordinate,
                                        favoritesOnly = mapFavoritesOnly,
                                        onFavoritesOnlyChange = { mapFavoritesOnly = it },
                                        onClearHighlight = { highlightedMapStationCoordinate = null },
                                        onStationMarkerClick = { point ->
                                            highlightedMapStationCoordinate = point
                                        },
                                        onStationMessage = { callsign ->
                                            targetRecipientCallsign = callsign
                                            currentTab = AprsTab.MESSAGES
                                        }
                                    )
                                }

                                AprsTab.MESSAGES -> {
                                    // The recipient preselected from the map or station list is
                                    // passed in, and the screen clears it through
                                    // onClearTargetRecipient once it has been used.
                                    MessagesScreen(
                                        messages = messages,
                                        onSendMessage = { dest, content ->
                                            AprsManager.sendMessage(dest, content, scope)
                                        },
                                        myCallSign = settings.callsign,
                                        targetRecipientCallsign = targetRecipientCallsign,
                                        onClearTargetRecipient = { targetRecipientCallsign = null }
                                    )
                                }

                                AprsTab.SETTINGS -> {
                                    // Clearing the logs re-reads the file right away, so the shown
                                    // content matches the file on disk instead of the stale copy.
                                    SettingsAndLogsScreen(
                                        settings = settings,
                                        logs = logs,
                                        onClearLogs = {
                                            AprsManager.clearLogFile()
                                            logContent = AprsManager.getLogFileContent()
                                        },
                                        onApplyConfig = {
                                            language = settings.language
                                            val profileName = settings.activeProfile.name
                                            Toast.makeText(
                                                this@MainActivity,
                                                if (settings.language == "ENGLISH") "Station settings saved! Active profile: $profileName" else "Zapisano ustawienia stacji! Profil: $profileName",
                                                Toast.LENGTH_SHORT
                                            ).show()
                                            AprsManager.logEvent("INFO", "Zmieniono konfigurację. Profil: $profileName, znak: ${settings.callsign}")

                                            // AKTUALIZACJA BLOKADY EKRANU PO ZAPISIE USTAWIEŃ
                                            keepScreenOn = settings.keepScreenOn

                                            // AUTOMATYCZNE ŁĄCZENIE Z WYBRANYM URZĄDZENIEM BLUETOOTH
                                            val address = settings.bleDeviceAddress.trim()
                                            if (address.isNotEmpty()) {
                                                // When the stored device name is blank, the log line
                                                // shows the address in its place.
                                                val deviceName = settings.bleDeviceName
                                                AprsManager.logEvent("INFO", "Automatyczne łączenie z radiem: ${deviceName.ifBlank { address }} (${address})")
                                                // Only a non-blank trimmed address triggers a
                                                // connection. triggerReconnect below runs on every
                                                // apply, whether or not a device address is set.
                                                BleKissManager.connect(this@MainActivity, address)
                                            }

                                            AprsManager.triggerReconnect()
                                        },
                                        logFileContent = logContent,
                                        onRefreshLogFile = { logContent = AprsManager.getLogFileContent() }
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Public so the extension loadLogFileAndCheckPermissions can call it. Location and audio are
     * always listed, Bluetooth scan and connect only from API 31, and notifications only from API
     * 33. For example, on API 33 with everything granted except notifications, only
     * POST_NOTIFICATIONS is requested.
     */
    fun checkAndRequestPermissions() {
        val perms = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.RECORD_AUDIO
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            perms.add(Manifest.permission.BLUETOOTH_SCAN)
            perms.add(Manifest.permission.BLUETOOTH_CONNECT)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Only the permissions not yet granted are filtered in, so an empty result means no dialog
        // is shown.
        val needed = perms.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (needed.isNotEmpty()) {
            requestPermissionLauncher.launch(needed.toTypedArray())
        }
    }

    /**
     * Also runs on configuration changes, so tracking stops on rotation too unless the transmitter
     * is running.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Zatrzymujemy GPS tylko, jeśli transmisja APRS jest wyłączona.
        if (!AprsManager.isTransmitterRunning.value) {
            AprsManager.stopLocationTracking()
        }
    }

    companion object {
        /**
         * Lives in the companion object, so it outlives any single activity instance but resets
         * when the process dies.
         */
        var hasShownSplashScreen = false
    }
}

/**
 * SplashScreen composable for MainActivity.
 */
@Composable
fun SplashScreen(
    versionText: String,
    onDismiss: () -> Unit
) {
    // Auto-dismiss after 5 seconds
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the five-second timer starts once per entry. A tap or back press
        // removes SplashScreen from the composition, which cancels this coroutine before it can
        // call onDismiss a second time.
        delay(5000L)
        onDismiss()
    }
    
    // Full screen splash screen with background image - no margins
    // Tap anywhere on splash screen to dismiss immediately
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black) // Black background for full screen
            .clickable { onDismiss() }
            .testTag("splash_screen")
    ) {
        // Background image - full screen
        // Tap anywhere on splash screen to dismiss (handled by parent Box clickable)
        Image(
            painter = painterResource(id = R.drawable.img_splash_start),
            contentDescription = "Active APRS tracker - Your callsign. Your position. The world.",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit
        )
        
        // Version text in bottom right corner
        // Positioned at the very bottom, above system navigation if present
        // Uses windowInsetsPadding to respect navigation bar area
        Text(
            text = versionText,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .windowInsetsPadding(WindowInsets.navigationBars)
                .padding(end = 16.dp, bottom = 16.dp)
                .testTag("splash_version_text"),
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = FontFamily.Monospace
        )
    }
}
