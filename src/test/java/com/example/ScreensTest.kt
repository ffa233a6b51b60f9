/*
 * Drives MainActivity through its five tabs with the Compose test rule, acting as a user would.
 * The outer rule resets app state before launch, and dismissSplash closes the splash before each
 * test body. Tabs are opened through the nav_tab_ tags. The APRS-IS server and the Traccar server
 * are replaced by local sockets or an HttpServer. The local waitFor helper idles the main looper
 * while polling, so work posted by the link threads reaches the UI. Labels appear in Polish unless
 * the English setting is saved.
 */
package com.example

import android.app.Application
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import android.view.WindowManager
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The five screens as a user reaches them from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * The compose rule launches the activity before any @Before method runs, so the splash flag
     * and the settings file are reset by this outer rule, which runs first.
     */
    @get:Rule(order = 0)
    val freshStart = object : ExternalResource() {
        override fun before() = resetAppState()
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /** Location was granted at an earlier launch, so MainActivity sends no permission request. */
    private fun resetAppState() {
        MainActivity.hasShownSplashScreen = false
        TestSupport.freshSettings()
        // AprsManager is a singleton, so tracking left running by an earlier test is stopped here.
        AprsManager.stopLocationTracking()
        TestSupport.grantLocation()
    }

    @Before
    fun dismissSplash() {
        // The splash flag was reset, so the splash must appear; tapping it opens the tabs.
        rule.onNodeWithTag("splash_screen").assertIsDisplayed().performClick()
        rule.waitForIdle()
    }

    private fun openTab(name: String) {
        rule.onNodeWithTag("nav_tab_$name").performClick()
        rule.waitForIdle()
    }

    /**
     * Idles the main looper on every poll so that work posted by other threads runs. It defaults
     * to 10 s, shorter than TestSupport's 15 s.
     */
    private fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        rule.waitUntil(timeoutMs) {
            ShadowLooper.idleMainLooper()
            condition()
        }
    }

    /**
     * Matches every node whose test tag begins with station_row_.
     */
    private val stationRow = SemanticsMatcher("station row") {
        it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("station_row_") == true
    }

    /**
     * Returns callsigns in semantics-tree order, which is the order shown on screen.
     */
    private fun stationRowOrder(): List<String> =
        rule.onAllNodes(stationRow).fetchSemanticsNodes().map { it.config[SemanticsProperties.TestTag].removePrefix("station_row_") }

    /**
     * A depth-first search through the view tree that returns the first MapView it finds.
     */
    private fun findMapView(view: View): MapView? = when (view) {
        is MapView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findMapView(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun splashThenEveryTabShowsItsScreen() {
        // Beacon is the first tab selected after the splash.
        rule.onNodeWithTag("nav_tab_beacon").assertIsSelected()
        rule.onNodeWithTag("beacon_status").assert(hasText("OFFLINE"))
        rule.onNodeWithTag("beacon_toggle_button").assert(hasText("START"))

        openTab("map")
        rule.onNodeWithTag("map_view").assertExists()
        rule.onNodeWithText("Pokaż tylko ulubione").assertExists()

        openTab("stations")
        rule.onNodeWithText("Sortuj według:").assertExists()

        openTab("messages")
        rule.onNodeWithTag("send_message_button").assert(hasText("WYŚLIJ"))
        rule.onNodeWithText("Brak historii wiadomości.").assertExists()

        openTab("settings")
        rule.onNodeWithTag("save_settings_button").assert(hasText("ZAPISZ USTAWIENIA"))

        // Back returns to Beacon, and from Beacon sends the app to the background without finishing it
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithTag("nav_tab_beacon").assertIsSelected()
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        assertFalse(rule.activity.isFinishing)
    }

    @Test
    fun ownPositionShowsWithoutStartWhenLocationWasGranted() {
        // Tracking is not started here, so the position can reach the screen only through the
        // tracking MainActivity starts once location is granted.
        TestSupport.simulateFix(51.1, 17.03, startTracking = false)
        // 51.1 is shown with five decimals.
        rule.onNodeWithTag("beacon_latitude").assert(hasText("51.10000", substring = true))
        rule.onNodeWithTag("beacon_toggle_button").assert(hasText("START"))
    }

    @Test
    fun transmitterStartsAndStopsFromBeaconTab() {
        ServerSocket(0).use { aprsIs ->
            SettingsManager(app).apply { callsign = "N0CALL"; server = "127.0.0.1"; port = aprsIs.localPort; listenOnly = true }
            rule.onNodeWithTag("beacon_toggle_button").assert(hasText("START")).performScrollTo().performClick()
            // The tap only requests the service; Robolectric records the intent, and the test
            // builds the service from it.
            val intent = shadowOf(app).nextStartedService
            assertEquals(AprsBackgroundService::class.java.name, intent.component?.className)
            val service = Robolectric.buildService(AprsBackgroundService::class.java, intent).create().startCommand(0, 1)
            aprsIs.soTimeout = 10_000
            // The accepted socket is closed as soon as the connection is reported.
            aprsIs.accept().use { waitFor { AprsManager.isConnected.value } }
            rule.onNodeWithTag("beacon_toggle_button").assert(hasText("STOP"))

            rule.onNodeWithTag("beacon_toggle_button").performScrollTo().performClick()
            waitFor { !AprsManager.isTransmitterRunning.value }
            // The stop tap must request that the same service class be stopped.
            assertEquals(AprsBackgroundService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
            service.destroy()
            rule.onNodeWithTag("beacon_toggle_button").assert(hasText("START"))
        }
    }

    @Test
    fun profileIsRenamedSavedAndApplied() {
        openTab("settings")
        rule.onNodeWithTag("profile_dropdown").performClick()
        rule.onNodeWithTag("profile_item_2").performClick()
        rule.onNodeWithTag("profile_name_input").performTextReplacement("Spacer")
        rule.onNodeWithTag("profile_save_button").performClick()
        rule.onNodeWithTag("profile_apply_button").performClick()
        rule.waitForIdle()

        val settings = SettingsManager(app)
        assertEquals(2, settings.activeProfileIndex)
        assertEquals("Spacer", settings.getAllProfiles()[2].name)
        rule.onNodeWithTag("profile_dropdown").assert(hasText("Spacer", substring = true))
    }

    @Test
    fun keepScreenOnSetsTheWindowFlag() {
        openTab("settings")
        rule.onNodeWithTag("settings_keep_screen_switch").performScrollTo().performClick()
        rule.onNodeWithTag("save_settings_button").performScrollTo().performClick()
        rule.waitForIdle()
        // The window flag is set only after the settings are saved.
        assertTrue(rule.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }

    @Test
    fun traccarReportsStartAndStopFromSettingsTab() {
        val reports = java.util.concurrent.CopyOnWriteArrayList<String>()
        val traccar = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Records each raw query string and answers 200 with no body.
        traccar.createContext("/") { exchange ->
            reports += exchange.requestURI.rawQuery
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        traccar.start()
        try {
            SettingsManager(app).apply { callsign = "N0CALL"; ssid = 7 }
            TestSupport.simulateFix(52.2, 21.0)
            openTab("settings")
            rule.onNodeWithTag("traccar_url_input").performScrollTo().performTextReplacement("http://127.0.0.1:${traccar.address.port}")
            rule.onNodeWithTag("traccar_toggle_button").performScrollTo().performClick()
            waitFor { reports.isNotEmpty() }
            // The first report carries the callsign with its SSID as deviceid and the coordinates
            // with six decimals.
            assertTrue(reports[0], reports[0].startsWith("deviceid=N0CALL-7&lat=52.200000&lon=21.000000&timestamp="))
            // The pause lets any further start-up reports arrive before the count is fixed.
            Thread.sleep(1500)
            val started = reports.size

            // 10 m away and well inside the 60 s interval: nothing is sent
            TestSupport.simulateFix(52.20009, 21.0)
            Thread.sleep(1500)
            assertEquals(started, reports.size)

            rule.onNodeWithTag("traccar_toggle_button").performScrollTo().performClick()
            waitFor { !TraccarManager.isTransmitting.value }
            // 0.1° of latitude is about 11 km, yet no report is sent because reporting has
            // stopped.
            TestSupport.simulateFix(52.3, 21.0)
            Thread.sleep(1500)
            assertEquals(started, reports.size)
        } finally {
            // Reporting and the server stop even when an assertion fails.
            TraccarManager.stop()
            traccar.stop(0)
        }
    }

    @Test
    fun settingsSaveCallsignAndEnglishLabels() {
        openTab("settings")
        rule.onNodeWithTag("settings_callsign_input").performTextReplacement("sq9tst")
        rule.onNodeWithTag("settings_language_english").performScrollTo().performClick()
        rule.onNodeWithTag("save_settings_button").performScrollTo().performClick()
        rule.waitForIdle()

        rule.onNodeWithTag("nav_tab_settings").assert(hasText("Settings"))
        rule.onNodeWithTag("nav_tab_stations").assert(hasText("Stations"))
        rule.onNodeWithTag("save_settings_button").assert(hasText("SAVE SETTINGS"))
        val saved = SettingsManager(app)
        // The callsign is stored in upper case, so "sq9tst" becomes "SQ9TST".
        assertEquals("SQ9TST", saved.callsign)
        assertEquals("ENGLISH", saved.language)
    }

    @Test
    fun stationsSortByDistanceAndCallsignThenTapShowsMap() {
        TestSupport.simulateFix(52.0, 21.0)

        // The near one (1.9 km north) comes first but sorts last by callsign; twelve far ones fill more than a screen.
        AprsManager.processIncomingPacket("SQ7SCZ>APRS,TCPIP*:!5201.00N/02100.00E>near", isRf = false)
        ('A'..'L').forEachIndexed { i, c ->
            AprsManager.processIncomingPacket("SQ7SC$c>APRS,TCPIP*:!52${30 + i}.00N/02100.00E>far", isRf = false)
        }

        openTab("stations")
        // The lower-case filter matches all thirteen callsigns.
        rule.onNodeWithTag("station_filter_input").performTextReplacement("sq7sc")
        waitFor { rule.onAllNodesWithText("Aktywne stacje: 13").fetchSemanticsNodes().isNotEmpty() }

        rule.onNodeWithTag("sort_distance").performClick()
        rule.waitForIdle()
        // By distance, the station 1' north comes first, followed by SQ7SCA at 52°30'.
        assertEquals(listOf("SQ7SCZ", "SQ7SCA"), stationRowOrder().take(2))
        rule.onNodeWithTag("station_row_SQ7SCZ").assert(hasText("1.9 km", substring = true))

        // After a sort change the list opens at the top of the new order.
        rule.onNodeWithTag("sort_callsign").performClick()
        rule.waitForIdle()
        rule.onNodeWithTag("station_row_SQ7SCA").assertIsDisplayed()
        assertEquals(listOf("SQ7SCA", "SQ7SCB"), stationRowOrder().take(2))

        // Tapping a row opens the Map tab, which then holds markers for the stations.
        rule.onNodeWithTag("station_row_SQ7SCA").performClick()
        rule.waitForIdle()
        rule.onNodeWithTag("nav_tab_map").assertIsSelected()
        rule.onNodeWithTag("map_view").assertExists()
        val markers = findMapView(rule.activity.window.decorView)!!.overlays.filterIsInstance<Marker>().map { it.title }
        assertTrue(markers.toString(), markers.containsAll(listOf("SQ7SCZ", "SQ7SCA")))
    }

    @Test
    fun messageIsSentAndEmptyMessageIsRefused() {
        openTab("messages")
        rule.onNodeWithTag("message_recipient_input").performTextReplacement("SQ5MSG")
        rule.onNodeWithTag("message_text_input").performTextReplacement("hello screens")
        rule.onNodeWithTag("send_message_button").performClick()
        waitFor {
            AprsManager.messages.value.any { !it.isIncoming && it.recipient == "SQ5MSG" && it.text == "hello screens" }
        }
        // The sent message appears in the history as "-> SQ5MSG".
        waitFor { rule.onAllNodesWithText("-> SQ5MSG").fetchSemanticsNodes().isNotEmpty() }
        val sent = AprsManager.messages.value.size

        // The text field was cleared, so a second tap sends nothing and shows the hint.
        rule.onNodeWithTag("send_message_button").performClick()
        rule.waitForIdle()
        rule.onNodeWithTag("message_error").assert(hasText("Wpisz odbiorcę i treść"))
        // The pause and the looper run give a late send time to appear; the message count must
        // stay the same.
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
        assertEquals(sent, AprsManager.messages.value.size)
    }
}
