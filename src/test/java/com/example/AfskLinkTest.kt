/*
 * Drives the AFSK link end to end under Robolectric: ShadowSpeaker records the 16-bit samples the
 * modem plays, and the microphone source set in setUp feeds chosen samples back to the modem's
 * receiver. The test starts AprsBackgroundService with AFSK settings and a fix, plays the first
 * recorded frame back, then modulates and plays another station's packet, and finally plays a copy
 * with a stretch of samples overwritten. nextTransmission and hear alternate, each waiting until
 * audio is fully played or fully consumed before the next step.
 */
package com.example

import android.Manifest
import com.example.TestSupport.app
import com.example.TestSupport.waitFor
import android.media.AudioTrack
import java.util.concurrent.ConcurrentLinkedQueue
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLooper

/** Robolectric's audio track keeps byte writes only; this speaker also keeps the 16-bit samples the modem writes. */
@Implements(AudioTrack::class)
class ShadowSpeaker : ShadowAudioTrack() {
    /**
     * Robolectric calls this in place of the native short write; copying the range keeps later
     * reuse of the modem's buffer from changing what was recorded, and returning the full size
     * reports the write as complete.
     */
    @Implementation
    protected fun native_write_short(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, format: Int, isBlocking: Boolean): Int {
        played += audioData.copyOfRange(offsetInShorts, offsetInShorts + sizeInShorts)
        return sizeInShorts
    }

    companion object {
        /**
         * Shared by all instances and read by the test class; setUp clears it.
         */
        val played = ConcurrentLinkedQueue<ShortArray>()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowSpeaker::class])
class AfskLinkTest {
    private val played = ShadowSpeaker.played
    // What the microphone hears; filled in one step so that the modem never reads half a frame
    private val heard = ArrayDeque<Short>()

    @Before fun setUp() {
        played.clear()
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                // Every read reports a full buffer; with nothing queued it sleeps 5 ms and returns
                // zeros as silence, so the receiver loop does not spin.
                if (synchronized(heard) { heard.isEmpty() }) Thread.sleep(5)
                synchronized(heard) { for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = heard.removeFirstOrNull() ?: 0 }
                return sizeInShorts
            }
        })
    }

    @After fun tearDown() {
        // Stops the transmitter and link so the singleton starts the next test stopped.
        AprsManager.stopService()
        ShadowAudioRecord.clearSource()
    }

    private fun nextTransmission(): ShortArray {
        // Waits until audio exists and the modem has stopped transmitting, so the frame is
        // complete before poll takes the oldest recorded write.
        waitFor("audio played") { played.isNotEmpty() && !AudioAfskManager.isTransmitting.value }
        return played.poll()
    }

    private fun hear(samples: ShortArray) {
        synchronized(heard) { samples.forEach { heard.addLast(it) } }
        waitFor("audio consumed") { synchronized(heard) { heard.isEmpty() } }
        // After the queue drains, 300 ms gives the decoder time to finish, and idling the main
        // looper runs anything posted there before the assertions.
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
    }

    @Test fun packetsGoOutAsAudioAndComeBackAsStations() {
        TestSupport.freshSettings().apply {
            // Fresh settings select the AFSK link with callsign N0CALL-9; RECORD_AUDIO is granted
            // so the modem can open the microphone.
            callsign = "N0CALL"; ssid = 9; comment = "afsk"; connectionType = AprsManager.CONNECTION_AFSK; afskTxDelayMs = 100
        }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        TestSupport.simulateFix(52.2, 21.0)
        // startCommand runs onStartCommand, which initializes AprsManager and starts the
        // transmitter.
        Robolectric.buildService(AprsBackgroundService::class.java).create().startCommand(0, 1)
        // For AFSK, isConnected mirrors whether the receiver runs.
        waitFor("receiver running") { AprsManager.isConnected.value }

        // Our own beacon, heard back by the microphone, is an echo and is ignored
        val ownBeacon = nextTransmission()
        val rxBefore = AudioAfskManager.rxPacketsCount.value
        hear(ownBeacon)
        assertEquals(rxBefore, AudioAfskManager.rxPacketsCount.value)
        assertFalse(AprsManager.activeStations.value.any { it.callsign.startsWith("N0CALL") })

        // Another station's packet, modulated by the same modem, becomes a station from the radio
        AudioAfskManager.sendAprsPacket("SP6AFS-7", "WIDE1-1", "AP3VSS", "!5230.00N/02030.00E>afsk test")
        val other = nextTransmission()
        hear(other)
        waitFor("station decoded from audio") { AprsManager.activeStations.value.any { it.callsign == "SP6AFS-7" } }
        val station = AprsManager.activeStations.value.first { it.callsign == "SP6AFS-7" }
        // Heard through the audio link, the station is marked as RF, and its comment is the text
        // after the '>' symbol.
        assertTrue(station.isRf)
        assertEquals("afsk test", station.comment)

        // The same frame with eight bits in its middle forced to transitions fails its FCS and is dropped
        val rxCount = AudioAfskManager.rxPacketsCount.value
        val broken = other.copyOf()
        // Samples per 1200-baud bit; the loop below covers eight bit periods.
        val samplesPerBit = AudioAfskManager.SAMPLE_RATE / 1200.0
        // Midpoint between sample 2205 and the point 500 samples before the end of the frame.
        val middle = (2205 + broken.size - 500) / 2
        for (i in 0 until (8 * samplesPerBit).toInt()) {
            // Even bit periods get 1200 Hz and odd ones 2200 Hz, each a sine of amplitude 26000
            // written over the original samples.
            val freq = if ((i / samplesPerBit).toInt() % 2 == 0) 1200.0 else 2200.0
            broken[middle + i] = (Math.sin(2 * Math.PI * freq * i / AudioAfskManager.SAMPLE_RATE) * 26000).toInt().toShort()
        }
        hear(broken)
        assertEquals(rxCount, AudioAfskManager.rxPacketsCount.value)
    }
}
