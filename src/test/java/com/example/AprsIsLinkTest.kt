/*
 * Tests the APRS-IS link against a local ServerSocket on a free port that acts as the server. Each
 * test starts AprsBackgroundService with fresh settings pointing at it and a fix at 52.2, 21.0,
 * accepts the tracker's connection and reads or writes lines on it. The tests cover the login line
 * and first beacon, a custom passcode with listen-only mode, intake of positions, weather,
 * telemetry and messages written by the server, and the event log file. tearDown stops the
 * transmitter so the singleton's link does not carry into the next test.
 */
package com.example

import java.io.BufferedReader
import java.net.ServerSocket
import java.net.Socket
import com.example.TestSupport.app
import com.example.TestSupport.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AprsIsLinkTest {
    /**
     * Port 0 picks a free port; JUnit builds a new instance, and so a new server, for every test.
     */
    private val server = ServerSocket(0)

    @After fun tearDown() {
        AprsManager.stopService()
        server.close()
    }

    private fun startTransmitter(configure: SettingsManager.() -> Unit): Pair<Socket, BufferedReader> {
        TestSupport.freshSettings().apply {
            callsign = "N0CALL"; ssid = 9; server = "127.0.0.1"; port = this@AprsIsLinkTest.server.localPort
            configure()
        }
        TestSupport.simulateFix(52.2, 21.0, altitudeM = 100.0)
        Robolectric.buildService(AprsBackgroundService::class.java).create().startCommand(0, 1)
        // accept waits up to 10 s; a connection made before this line waits in the backlog.
        server.soTimeout = 10_000
        val client = server.accept()
        return client to client.getInputStream().bufferedReader()
    }

    @Test fun logsInWithPasscodeAndFilterThenBeaconsOurPosition() {
        val (client, reader) = startTransmitter { sendAltitude = true; comment = "test" }
        // 13023 is the APRS-IS passcode of N0CALL
        assertEquals("user N0CALL-9 pass 13023 vers ActiveAPRS 1.4.1 filter r/52.2000/21.0000/50", reader.readLine())
        // A logresp line from the server, which the tracker copies into its event log.
        client.getOutputStream().write("# logresp N0CALL-9 verified, server T\r\n".toByteArray())
        // 52.2 degrees is 52 degrees 12.00 minutes, written 5212.00N; 100 m altitude gives
        // /A=000328, followed by the comment.
        assertEquals("N0CALL-9>AP3VSS,TCPIP*:=5212.00N/02100.00E>/A=000328test", reader.readLine())
        waitFor("connected and sent") { AprsManager.isConnected.value && AprsManager.lastTxSuccess.value == true }
        // The countdown is read shortly after the beacon, so it is within a few seconds of the
        // interval.
        waitFor("countdown to the next beacon") { AprsManager.nextBeaconCountdown.value in 55..60 }

        AprsManager.stopService()
        // stopService closes the socket, so the server reads end of stream.
        assertNull("server sees the link closed", reader.readLine())
        assertFalse(AprsManager.isConnected.value)
    }

    @Test fun customPasscodeAndListenOnlySendNoBeacon() {
        // The custom passcode goes out as typed; listen-only keeps the beacon loop silent.
        val (_, reader) = startTransmitter { customPasscodeEnabled = true; passcode = "-1"; listenOnly = true }
        assertTrue(reader.readLine().startsWith("user N0CALL-9 pass -1 vers"))
        waitFor("connected") { AprsManager.isConnected.value }
        // The manual beacon is refused and only logged.
        AprsManager.triggerManualBeacon(kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO))
        waitFor("refusal logged") { AprsManager.logs.value.any { it.contains("tylko nasłuch") } }
        AprsManager.stopService()
        assertNull("nothing but the login was sent", reader.readLine())
    }

    @Test fun packetsFromServerBecomeStationsAndMessages() {
        // Listen-only so no beacon line interleaves; the first readLine consumes the login.
        val (client, reader) = startTransmitter { listenOnly = true }
        reader.readLine()
        val out = client.getOutputStream()
        // Order matters: the PARM and EQNS definitions and SP3TLM's position come before its T#
        // frame, because bare telemetry only updates a station already listed.
        listOf(
            "# aprsc keepalive",
            "SP1POS>APRS,TCPIP*:!5213.00N/02101.00E-Home QTH",
            "SP2WX>APRS,TCPIP*:@171200z5214.00N/02102.00E_090/005g010t068r001h55b10132",
            "SP3TLM>APRS,TCPIP*::SP3TLM   :PARM.Batt,Temp,A3,A4,A5",
            "SP3TLM>APRS,TCPIP*::SP3TLM   :EQNS.0,0.1,0,0,1,-40,0,1,0,0,1,0,0,1,0",
            "SP3TLM>APRS,TCPIP*:!5215.00N/02103.00E#Digi",
            "SP5CMP>APRS,TCPIP*:!/5L!!<*e7>   No course or speed",
            "SP3TLM>APRS,TCPIP*:T#007,125,060,000,000,000,10000000",
            "SP4MSG>APRS,TCPIP*::N0CALL-9 :Hello there{01",
            "SP4MSG>APRS,TCPIP*::SP5XYZ   :Not for us",
        ).forEach { out.write("$it\r\n".toByteArray()) }
        out.flush()
        // Waits for the telemetry frame and the message to us, the last two lines that change
        // state.
        waitFor("telemetry decoded") { AprsManager.activeStations.value.any { it.callsign == "SP3TLM" && it.telemetrySeq == 7 } }
        waitFor("message") { AprsManager.messages.value.any { it.sender == "SP4MSG" } }

        val stations = AprsManager.activeStations.value.associateBy { it.callsign }
        val pos = stations.getValue("SP1POS")
        // 52 degrees 13.00 minutes is 52 + 13 / 60 = 52.2167.
        assertEquals(52.2167, pos.latitude, 1e-3)
        assertEquals("/-", pos.symbol)
        assertFalse(pos.isRf)
        val compressed = stations.getValue("SP5CMP")
        // The compressed position decodes to 49.5, -72.75.
        assertEquals(49.5, compressed.latitude, 1e-4)
        assertEquals(-72.75, compressed.longitude, 1e-4)
        val wx = stations.getValue("SP2WX").weather!!
        assertEquals(68, wx.tempFahrenheit)
        assertEquals(55, wx.humidityPercent)
        // b10132 arrives as 1013.2 hPa.
        assertEquals(1013.2, wx.pressureHpa!!, 1e-6)
        val tlm = stations.getValue("SP3TLM")
        // With the EQNS coefficients, 125 × 0.1 = 12.5 and 60 × 1 - 40 = 20, while the raw zeros
        // stay 0.
        assertEquals(listOf(12.5, 20.0, 0.0, 0.0, 0.0), tlm.telemetryDecodedVals)
        assertEquals("10000000", tlm.telemetryBits)
        assertEquals("Batt", TelemetryParser.getOrCreateConfig("SP3TLM").parms[0])

        val msgs = AprsManager.messages.value.filter { it.sender == "SP4MSG" }
        // The message to SP5XYZ is dropped, leaving the one to N0CALL-9; the {01 suffix is not
        // part of the text.
        assertEquals(1, msgs.size)
        assertEquals("Hello there", msgs[0].text)
        assertTrue(msgs[0].isIncoming)
    }

    @Test fun eventLogFileIsWrittenReadAndCleared() {
        // init gives the log a files directory; before it logEvent writes nothing to the file.
        AprsManager.init(app)
        AprsManager.logEvent("INFO", "Zdarzenie testowe 42")
        assertTrue(AprsManager.getLogFileContent().contains("[INFO] Zdarzenie testowe 42"))
        assertTrue(AprsManager.logs.value.first().endsWith("Zdarzenie testowe 42"))
        AprsManager.clearLogFile()
        assertEquals("", AprsManager.getLogFileContent())
    }
}
