/*
 * Runs a 1200-baud AFSK modem over the phone's audio. A read loop takes recorded PCM, removes the
 * DC offset, applies gain and feeds float samples to a multi-demodulator. Each decoded frame is
 * turned into "SRC>DEST,PATH:payload" text, own echoes are dropped, and the rest goes out through
 * StateFlows and a main-thread callback. To transmit, the code builds an AX.25 packet, modulates
 * it into 16-bit PCM and plays it through a static AudioTrack while isTxMuted and the transmitting
 * flag silence reception, then rebuilds the demodulator. start, stop and sendAprsPacket lock this
 * object and playTestTone takes the same lock, so they never overlap, while routing is set up on
 * start and reset on stop.
 */
package com.example

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import sivantoledo.ax25.Afsk1200Modulator
import sivantoledo.ax25.Afsk1200MultiDemodulator
import sivantoledo.ax25.Packet

object AudioAfskManager {
    private const val TAG = "AudioAfskManager"
    /**
     * Stored by init and null until init or start has run; the routing methods return early while
     * audioManager is still null.
     */
    private var appContext: Context? = null
    private var audioManager: AudioManager? = null
    /**
     * Supplies the callsign for echo filtering, the routing preference and the default TX delay;
     * while null, echo filtering is off, routing behaves as AUTO and the delay defaults to 250 ms.
     */
    private var settings: SettingsManager? = null
    /**
     * The SupervisorJob keeps a failure in one launched coroutine (read loop, flash timer, test
     * tone) from cancelling the others; the scope itself is never cancelled here, so jobs are
     * stopped one by one through rxJob and rxFrameFlashJob.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    
    // RX flags & State variables
    private val _isRxRunning = MutableStateFlow(false)
    /**
     * True only between a successful start and stop; start returns early without reinitialising
     * when it is already set.
     */
    val isRxRunning: StateFlow<Boolean> = _isRxRunning.asStateFlow()
    
    /**
     * Set while a packet or test tone plays and during the 250 ms settle afterwards; both the read
     * loop and handleDecodedPacket check it together with isTxMuted.
     */
    private val _isTransmitting = MutableStateFlow(false)
    val isTransmitting: StateFlow<Boolean> = _isTransmitting.asStateFlow()
    
    /**
     * Carrier-detect value copied from the demodulator after each processed block; forced to false
     * while transmitting and on stop.
     */
    private val _dcd = MutableStateFlow(false)
    val dcd: StateFlow<Boolean> = _dcd.asStateFlow()
    
    /**
     * Peak input level of the last block, 0–100, where a raw peak of 16384 or more reads as 100.
     */
    private val _inputLevelPercent = MutableStateFlow(0)
    val inputLevelPercent: StateFlow<Int> = _inputLevelPercent.asStateFlow()
    
    private val _rxPacketsCount = MutableStateFlow(0)
    val rxPacketsCount: StateFlow<Int> = _rxPacketsCount.asStateFlow()
    
    private val _txPacketsCount = MutableStateFlow(0)
    val txPacketsCount: StateFlow<Int> = _txPacketsCount.asStateFlow()
    
    /**
     * Text of the last accepted frame; own echoes and frames decoded during TX never reach it.
     */
    private val _lastRxPacket = MutableStateFlow("")
    val lastRxPacket: StateFlow<String> = _lastRxPacket.asStateFlow()
    
    /**
     * Goes true on each accepted frame and back to false 1000 ms after the most recent one.
     */
    private val _rxFrameDecodedEvent = MutableStateFlow(false)
    val rxFrameDecodedEvent: StateFlow<Boolean> = _rxFrameDecodedEvent.asStateFlow()
    
    /**
     * Pending reset timer for rxFrameDecodedEvent; cancelled on every new frame and on stop.
     */
    private var rxFrameFlashJob: Job? = null
    
    /**
     * Written both by the SCO broadcast receiver and by enableBluetoothSco/disableBluetoothSco, so
     * it can turn true before the headset link is actually up.
     */
    private val _bluetoothScoActive = MutableStateFlow(false)
    val bluetoothScoActive: StateFlow<Boolean> = _bluetoothScoActive.asStateFlow()
    
    /**
     * Human-readable route label written by the routing methods and the SCO receiver.
     */
    private val _activeAudioRoute = MutableStateFlow("Głośnik / Wbudowany")
    val activeAudioRoute: StateFlow<String> = _activeAudioRoute.asStateFlow()

    /**
     * Created in startAudioRecord and released in stop; the read loop takes a local reference on
     * each pass and exits once this is null.
     */
    private var audioRecord: AudioRecord? = null
    private var rxJob: Job? = null
    /**
     * Replaced by start and again after every transmission or test tone, which drops any partially
     * demodulated state.
     */
    private var demodulator: Afsk1200MultiDemodulator? = null
    
    // RX/TX synchronizacja (zapobieganie iterferencji pętli nasłuchu i transmisji)
    @Volatile
    private var isTxMuted = false
    /**
     * Loop condition for the read coroutine: set after startRecording, cleared first thing in
     * stop.
     */
    private var isRecordingActive = false
    
    /**
     * Receives each accepted frame as text on the main dispatcher; the reference is read when that
     * coroutine runs, so replacing it also affects frames already queued.
     */
    var onPacketReceivedCallback: ((String) -> Unit)? = null

    // Częstotliwość próbkowania 22050Hz
    const val SAMPLE_RATE = 22050

    /**
     * Can be called repeatedly. The context, AudioManager and SettingsManager are replaced each
     * time, while the SCO receiver is registered only once.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
        audioManager = appContext?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        appContext?.let {
            settings = SettingsManager(it)
            registerScoReceiver(it)
        }
    }
    
    private var scoReceiver: android.content.BroadcastReceiver? = null
    
    /**
     * The null check keeps repeated init calls from registering a second receiver for SCO state
     * broadcasts.
     */
    private fun registerScoReceiver(context: Context) {
        if (scoReceiver != null) return
        scoReceiver = object : android.content.BroadcastReceiver() {
            override fun onReceive(c: Context?, intent: android.content.Intent?) {
                // A missing intent or extra yields -1, which, like any state other than connected
                // or disconnected, changes nothing.
                val state = intent?.getIntExtra(android.media.AudioManager.EXTRA_SCO_AUDIO_STATE, -1) ?: -1
                Log.d(TAG, "Bluetooth SCO state changed: $state")
                when (state) {
                    android.media.AudioManager.SCO_AUDIO_STATE_CONNECTED -> {
                        _bluetoothScoActive.value = true
                        _activeAudioRoute.value = "Bluetooth Audio (SCO)"
                    }
                    android.media.AudioManager.SCO_AUDIO_STATE_DISCONNECTED -> {
                        _bluetoothScoActive.value = false
                        // On disconnect the label is recomputed from the device the system now
                        // reports instead of assuming a fallback.
                        updateActiveRouteLabel()
                    }
                }
            }
        }
        val filter = android.content.IntentFilter(android.media.AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
        context.registerReceiver(scoReceiver, filter)
    }

    /**
     * Checks only RECORD_AUDIO; start returns false without it, even when reception is already
     * running.
     */
    fun hasRecordPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
    }

    /**
     * Blocking setup under the object lock: init, permission check, then routing, demodulator and
     * recorder in that order. When already running it returns true without touching routing. Any
     * exception during setup calls stop, so routing and the recorder are rolled back before false
     * is returned.
     */
    @Synchronized
    fun start(context: Context): Boolean {
        init(context)
        val ctx = appContext ?: return false
        
        if (!hasRecordPermission(ctx)) {
            Log.w(TAG, "RECORD_AUDIO permission not granted")
            return false
        }
        
        if (_isRxRunning.value) {
            Log.d(TAG, "AudioAfskManager already running")
            return true
        }
        
        try {
            // Ustaw routing audio (Głośnik, słuchawki, Bluetooth)
            setupAudioRouting()
            
            // Zainicjuj multidemodulator 1200Hz
            demodulator = Afsk1200MultiDemodulator(SAMPLE_RATE) { packetBytes ->
                if (packetBytes != null && packetBytes.isNotEmpty()) {
                    // Null or empty frames never reach the decoder chain.
                    handleDecodedPacket(packetBytes)
                }
            }
            
            // The recorder is started only after the demodulator exists, since the read loop skips
            // samples while it is null; the running flag is set last, so a failure leaves it
            // false.
            startAudioRecord()
            _isRxRunning.value = true
            Log.i(TAG, "AudioAfskManager started (SampleRate=$SAMPLE_RATE)")
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start AudioAfskManager: ${e.message}", e)
            stop()
            return false
        }
    }

    /**
     * Works whether or not start succeeded, which is why start's catch can call it. Flags are
     * cleared and the job cancelled before the recorder is released, so the read loop stops at its
     * next check. Indicators are zeroed so the UI does not keep the last RX state, then routing is
     * reset.
     */
    @Synchronized
    fun stop() {
        _isRxRunning.value = false
        isRecordingActive = false
        
        rxJob?.cancel()
        rxJob = null
        
        try {
            audioRecord?.stop()
            audioRecord?.release()
        } catch (e: Exception) {
            Log.w(TAG, "Error releasing AudioRecord: ${e.message}")
        }
        audioRecord = null
        demodulator = null
        _dcd.value = false
        _inputLevelPercent.value = 0
        _rxFrameDecodedEvent.value = false
        rxFrameFlashJob?.cancel()
        rxFrameFlashJob = null
        
        // Przywróć routing dźwięku i wylacz SCO BT
        resetAudioRouting()
        
        Log.i(TAG, "AudioAfskManager stopped")
    }

    /**
     * Runs before any audio is played. isTxMuted is volatile so the IO read loop sees it on its
     * next block, and level and DCD are zeroed so no stale RX values show during playback.
     */
    private fun pauseRxForTx() {
        isTxMuted = true
        _isTransmitting.value = true
        _dcd.value = false
        _inputLevelPercent.value = 0
    }

    /**
     * Blocks the calling thread for 250 ms, then rebuilds the demodulator. The finally clears both
     * TX flags even if construction fails, so reception is unmuted after every transmission or
     * tone.
     */
    private fun resumeRxAfterTx() {
        try {
            Thread.sleep(250) // Odczekaj, aż wygasną echa transmisji
            // Zresetuj demodulator (odrzuć resztki tonu z nadawania)
            demodulator = Afsk1200MultiDemodulator(SAMPLE_RATE) { frameBytes ->
                if (frameBytes != null && frameBytes.isNotEmpty()) {
                    handleDecodedPacket(frameBytes)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error resuming demodulator after TX: ${e.message}")
        } finally {
            isTxMuted = false
            _isTransmitting.value = false
        }
    }

    /**
     * Reached from the demodulator callback. It drops frames while transmitting, then tries three
     * decoders in turn until one returns non-null. Frames from the configured callsign are
     * rejected; the rest update counters, the flash indicator and the callback. Any exception
     * after the TX check is logged and swallowed.
     */
    private fun handleDecodedPacket(packetBytes: ByteArray) {
        // Ignoruj pakiety dekodowane w trakcie transmisji własnej anteny (Self-lock / feedback)
        if (_isTransmitting.value || isTxMuted) {
            Log.d(TAG, "Dropped packet decoded during transmission")
            return
        }
        
        try {
            // Najpierw dekoder AX.25 z kontrolą minimalnej długości ramki
            var decoded: String? = decodeAx25Packet(packetBytes)
            
            // Fallback: BleKissManager.decodeAx25Frame
            if (decoded == null) {
                // Also reached for frames shorter than 16 bytes, which decodeAx25Packet rejects
                // without trying.
                decoded = BleKissManager.decodeAx25Frame(packetBytes)
            }
            
            // Fallback: javAX25 Packet
            if (decoded == null) {
                // Last resort; a frame that all three decoders reject leaves decoded null and is
                // silently dropped.
                decoded = parseWithJavAx25(packetBytes)
            }
            
            if (!decoded.isNullOrBlank()) {
                // Sprawdzamy czy to nie nasza ramka (ekstrakcja nadawcy z formatu SRC>DEST)
                val senderCall = decoded.substringBefore(">").trim()
                val myCallsign = settings?.callsign?.uppercase(java.util.Locale.US)?.trim() ?: ""
                val myFullCallsign = settings?.callsignWithSsid?.uppercase(java.util.Locale.US)?.trim() ?: ""
                
                val senderUpper = senderCall.uppercase(java.util.Locale.US).trim()
                val senderBase = senderUpper.substringBefore("-")
                
                // Matches the full callsign with SSID, the bare callsign, or any SSID of it. With
                // callsign "n0call", sender "N0CALL-7" has base "N0CALL" and is dropped. With an
                // empty configured callsign nothing is filtered.
                if (myCallsign.isNotEmpty() && (senderUpper == myFullCallsign || senderUpper == myCallsign || senderBase == myCallsign)) {
                    Log.d(TAG, "Ignored self-echo packet in AudioAfskManager: $decoded")
                    return
                }
                
                // Counted only for accepted, non-echo frames.
                _rxPacketsCount.value += 1
                _lastRxPacket.value = decoded
                Log.i(TAG, "Decoded AFSK AX.25: $decoded")
                
                // Krótkie mignięcie wskaźnika odebranej ramki
                _rxFrameDecodedEvent.value = true
                // Cancelling the previous timer restarts the one-second window, so a burst of
                // frames keeps the indicator lit until one second after the last.
                rxFrameFlashJob?.cancel()
                rxFrameFlashJob = scope.launch {
                    delay(1000)
                    _rxFrameDecodedEvent.value = false
                }
                
                // Przekaż pakiet do callbacku na wątku głównym
                CoroutineScope(Dispatchers.Main).launch {
                    onPacketReceivedCallback?.invoke(decoded)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error handling decoded AFSK packet: ${e.message}")
        }
    }

    /**
     * 16 bytes is two 7-byte AX.25 address fields plus control and PID; shorter input returns null
     * without calling the decoder.
     */
    fun decodeAx25Packet(bytes: ByteArray): String? {
        if (bytes.size < 16) return null
        return BleKissManager.decodeAx25Frame(bytes)
    }

    private fun decodeCall(bytes: ByteArray, offset: Int): String? {
        if (offset + 7 > bytes.size) return null
        val sb = StringBuilder()
        var hasTrailingSpace = false
        for (i in 0 until 6) {
            val b = bytes[offset + i].toInt() and 0xFF
            if (b == 0) return null // Spacja powinna być jako 0x40 (64>>1 = ' ')
            val char = (b shr 1).toChar()
            if (char == ' ') {
                hasTrailingSpace = true
            } else {
                if (hasTrailingSpace) return null // Nie ma znaków po dojrzałej spacji
                if (char in 'A'..'Z' || char in '0'..'9') {
                    sb.append(char)
                } else {
                    return null
                }
            }
        }
        val call = sb.toString().trim()
        if (call.length < 2 || call.length > 6) return null
        if (call.startsWith("0")) return null
        
        // Siódmy bajt zawiera SSID i bity statusu
        val ssidByte = bytes[offset + 6].toInt() and 0xFF
        val ssid = (ssidByte shr 1) and 0x0F
        
        return if (ssid > 0) "$call-$ssid" else call
    }

    /**
     * Formats a frame parsed by Packet as "SOURCE>DEST,PATH1,PATH2:payload". A missing destination
     * becomes "APRS" and an empty path adds nothing, giving "SRC>APRS:text". The payload is
     * decoded byte-for-byte as ISO-8859-1, and a missing source or any exception yields null.
     */
    private fun parseWithJavAx25(packetBytes: ByteArray): String? {
        return try {
            val packet = Packet(packetBytes)
            packet.parse()
            val source = packet.source ?: return null
            val destination = packet.destination ?: "APRS"
            val pathArray = packet.path
            val path = if (pathArray != null && pathArray.isNotEmpty()) "," + pathArray.joinToString(",") else ""
            val payload = if (packet.payload != null) String(packet.payload, Charsets.ISO_8859_1) else ""
            "$source>$destination$path:$payload"
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Builds the recorder, starts it and launches the IO read loop; it throws
     * IllegalStateException when no source initialises, which start turns into a rollback through
     * stop.
     */
    private fun startAudioRecord() {
        val minBufferSize = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        // Four times the platform minimum, but at least 4096 bytes: a minimum of 1792 gives 7168,
        // and a negative error code from getMinBufferSize falls back to 4096.
        val bufferSize = max(minBufferSize * 4, 4096)
        
        // Najpierw mikrofon (MIC), w razie niepowodzenia źródło domyślne (DEFAULT)
        val sources = intArrayOf(MediaRecorder.AudioSource.MIC, MediaRecorder.AudioSource.DEFAULT)
        
        // Stops at the first source whose recorder reaches STATE_INITIALIZED; an uninitialised one
        // is released and cleared before the next try, so afterwards audioRecord is either
        // initialised or null.
        for (src in sources) {
            try {
                audioRecord = AudioRecord(
                    src,
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize
                )
                if (audioRecord?.state == AudioRecord.STATE_INITIALIZED) {
                    Log.d(TAG, "AudioRecord initialized with audioSource=$src")
                    break
                }
                audioRecord?.release()
                audioRecord = null
            } catch (e: Exception) {
                Log.w(TAG, "Failed initializing AudioRecord with source $src: ${e.message}")
            }
        }
        
        if (audioRecord?.state != AudioRecord.STATE_INITIALIZED) {
            throw IllegalStateException("Failed to initialize AudioRecord for AFSK RX")
        }

        audioRecord?.startRecording()
        isRecordingActive = true
        
        // Runs on the IO dispatcher until rxJob is cancelled, isRecordingActive is cleared or
        // audioRecord becomes null; it polls every 50 ms while the recorder is not recording.
        rxJob = scope.launch(Dispatchers.IO) {
            // Each read asks for 1024 samples, about 46 ms at 22050 Hz; floatBuffer is reused, and
            // only its first read entries are valid for each block.
            val buffer = ShortArray(1024)
            val floatBuffer = FloatArray(1024)
            
            while (isActive && isRecordingActive) {
                val record = audioRecord ?: break
                if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                    delay(50)
                    continue
                }
                
                // Blocking read returning a sample count: zero loops straight back, and a negative
                // error code backs off 20 ms.
                val read = record.read(buffer, 0, buffer.size)
                if (read > 0) {
                    // W trybie TX sample'y są tłumione, aby zapobiegać pętli self-lock
                    if (!isTxMuted && !_isTransmitting.value) {
                        // First pass finds the peak absolute value and the sum for the DC mean;
                        // samples 100 and 300 give mean 200 and peak 300.
                        var maxAmplitude = 0
                        var sumSamples = 0L
                        for (i in 0 until read) {
                            val s = buffer[i].toInt()
                            sumSamples += s
                            val amp = Math.abs(s)
                            if (amp > maxAmplitude) {
                                maxAmplitude = amp
                            }
                        }
                        val mean = (sumSamples / read).toInt()
                        
                        // Calculate requested AGC Gain (targets 0.65 alpha level)
                        val maxNorm = maxAmplitude / 32768.0f
                        // Gain applies only to peaks between 0.005 and 0.25 of full scale, where
                        // the 0.05 floor and the clamp hold it between 2.6 and 2.8. A peak of 0.1
                        // gives 6.5, clamped to 2.8, and a peak of 0.25 gives 2.6. Quieter or
                        // louder peaks keep gain 1.0.
                        val gain = if (maxNorm in 0.005f..0.25f) {
                            (0.65f / maxNorm.coerceAtLeast(0.05f)).coerceIn(1.0f, 2.8f)
                        } else {
                            1.0f
                        }
                        
                        // Each sample has the block mean removed, is scaled to -1..1, multiplied
                        // by the gain and clipped, so amplified peaks saturate at ±1 instead of
                        // wrapping.
                        for (i in 0 until read) {
                            val sDc = buffer[i] - mean
                            val norm = sDc / 32768.0f
                            floatBuffer[i] = (norm * gain).coerceIn(-1.0f, 1.0f)
                        }
                        // Only the first read samples are passed; frames come back through the
                        // callback set in start or resumeRxAfterTx.
                        demodulator?.addSamples(floatBuffer, read)
                        
                        // Aktualizuj parametry DCD
                        _dcd.value = demodulator?.dcd() ?: false
                        
                        // Oblicz poziom sygnału (scaled to look good in the progress bar)
                        // Threshold 16384.0f makes the bar full for a healthy strong signal
                        val levelPercent = (maxAmplitude / 16384.0f * 100.0f).toInt().coerceIn(0, 100)
                        // Level uses the raw peak before DC removal and gain, so a peak of 8192
                        // shows 50%.
                        _inputLevelPercent.value = levelPercent
                    } else {
                        // Zeruj podczas TX
                        _inputLevelPercent.value = 0
                    }
                } else if (read < 0) {
                    delay(20)
                }
            }
        }
    }

    /**
     * Buduje pakiet APRS AX.25, moduluje go w tony AFSK (1200Hz/2200Hz)
     * i odtwarza przez bieżące wyjście audio (Głośnik/BT).
     */
    @Synchronized
    fun sendAprsPacket(
        callsign: String,
        digipath: String = "WIDE1-1,WIDE2-1",
        destCallsign: String = "AP3VSS",
        payload: String,
        txDelayMs: Int = settings?.afskTxDelayMs ?: 250
    ): Boolean {
        // Zablokuj Rx (Lock RX during TX), aby własna transmisja nie była dekodowana
        pauseRxForTx()
        // The whole transmission runs on the calling thread under the object lock. It blocks for
        // the audio length plus 50 ms and then 250 ms in resumeRxAfterTx, so a one-second packet
        // holds the caller for about 1.3 s.
        try {
            // "WIDE1-1, WIDE2-1" becomes ["WIDE1-1", "WIDE2-1"]; a blank string or ",," gives no
            // path.
            val paths = if (digipath.isBlank()) emptyArray<String>() else digipath.split(",").map { it.trim() }.filter { it.isNotEmpty() }.toTypedArray()
            
            // Budowanie API sivantoledo.ax25.Packet
            val ax25Packet = Packet(
                destCallsign.uppercase(java.util.Locale.US).trim(),
                callsign.uppercase(java.util.Locale.US).trim(),
                paths,
                3, // Control field 0x03
                240, // PID 0xF0 APRS
                payload.toByteArray(Charsets.ISO_8859_1)
            )
            
            // Inicjalizacja modulatora Afsk1200 o próbkowaniu 22050Hz
            val modulator = Afsk1200Modulator(SAMPLE_RATE)
            // Out-of-range delays are clamped: 5 becomes 10 and 2000 becomes 1000.
            modulator.setTxDelayMs(txDelayMs.coerceIn(10, 1000)) // Dostosuj pusty lead-in
            modulator.prepareToTransmit(ax25Packet)
            
            val audioSamples = mutableListOf<Short>()
            // The loop reads this one buffer after every getSamples call and copies each batch
            // before asking for the next; a return of 0 or less ends the packet.
            val samplesBuf = modulator.getTxSamplesBuffer()
            
            while (true) {
                val numSamples = modulator.getSamples()
                if (numSamples <= 0) break
                // Konwersja float -> PCM 16-bit short
                for (i in 0 until numSamples) {
                    val f = samplesBuf[i].coerceIn(-1f, 1f)
                    // Float -1..1 maps to ±32767, so 0.5 becomes 16383.
                    audioSamples.add((f * Short.MAX_VALUE).toInt().toShort())
                }
            }
            
            // The finally still runs on this early return, so reception is resumed.
            if (audioSamples.isEmpty()) {
                Log.w(TAG, "No audio samples generated for packet")
                return false
            }
            
            val pcmShortArray = audioSamples.toShortArray()
            
            // Stwórz AudioTrack (komunikacja głosowa, mowa) dla głośnika/BT
            val audioTrack = AudioTrack.Builder()
                .setAudioAttributes(
                    android.media.AudioAttributes.Builder()
                        .setUsage(android.media.AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                .setAudioFormat(
                    android.media.AudioFormat.Builder()
                        .setSampleRate(SAMPLE_RATE)
                        .setChannelMask(android.media.AudioFormat.CHANNEL_OUT_MONO)
                        .setEncoding(android.media.AudioFormat.ENCODING_PCM_16BIT)
                        .build()
                )
                .setBufferSizeInBytes(pcmShortArray.size * Short.SIZE_BYTES)
                .setTransferMode(AudioTrack.MODE_STATIC)
                .build()
            
            // In static mode the whole PCM is written before play, and the buffer was sized to
            // exactly samples × 2 bytes to hold it.
            audioTrack.write(pcmShortArray, 0, pcmShortArray.size)
            audioTrack.play()
            
            // Czekaj na odgranie
            val durationMs = (pcmShortArray.size * 1000L / SAMPLE_RATE) + 50
            // Waits for the playback length plus a 50 ms margin before stopping: 22050 samples
            // give 1000 + 50 = 1050 ms.
            Thread.sleep(durationMs)
            
            audioTrack.stop()
            audioTrack.release()
            
            // Counted only after playback has finished without an exception.
            _txPacketsCount.value += 1
            Log.i(TAG, "Transmitted AFSK packet: $callsign>$destCallsign:$payload (samples=${pcmShortArray.size}, delay=${txDelayMs}ms)")
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Error transmitting AFSK packet: ${e.message}", e)
            return false
        } finally {
            // Wznów nasłuch w stanie RX
            resumeRxAfterTx()
        }
    }

    /**
     * Plays a diagnostic signal asynchronously on the IO dispatcher: "MARK" is a 1200 Hz sine and
     * "SPACE" a 2200 Hz sine. Any other type plays HDLC flags from the modulator. All are at 0.85
     * of full scale, a peak of about 27851, under the same lock and mute sequence as
     * sendAprsPacket.
     */
    fun playTestTone(type: String, durationMs: Int = 1000) {
        scope.launch(Dispatchers.IO) {
            // Skips if a transmission is under way at launch; the check is outside the lock, so a
            // tone can still wait on the lock behind a packet.
            if (_isTransmitting.value) return@launch
            synchronized(AudioAfskManager) {
                pauseRxForTx()
                // 1000 ms gives 22050 samples and 500 ms gives 11025.
                val numSamples = (durationMs / 1000.0 * SAMPLE_RATE).toInt()
                try {
                    val samples = ShortArray(numSamples)
                    if (type == "MARK") {
                        val freq = 1200.0
                        for (i in 0 until numSamples) {
                            // Phase comes from the absolute sample index, so the sine stays
                            // continuous across the whole tone.
                            val angle = 2.0 * Math.PI * freq * i / SAMPLE_RATE
                            samples[i] = (Math.sin(angle) * Short.MAX_VALUE * 0.85).toInt().toShort()
                        }
                    } else if (type == "SPACE") {
                        val freq = 2200.0
                        for (i in 0 until numSamples) {
                            val angle = 2.0 * Math.PI * freq * i / SAMPLE_RATE
                            samples[i] = (Math.sin(angle) * Short.MAX_VALUE * 0.85).toInt().toShort()
                        }
                    } else {
                        // Pozostałe typy: flagi HDLC generowane bezpośrednio do PCM 16-bit
                        val modulator = Afsk1200Modulator(SAMPLE_RATE)
                        // The argument is durationMs / 1000 with a minimum of 1, so both 1000 ms
                        // and 500 ms pass 1.
                        modulator.prepareToTransmitFlags(maxOf(1, durationMs / 1000))
                        val buffer = modulator.getTxSamplesBuffer()
                        var numWritten = 0
                        // Copies until numSamples is reached or the modulator runs out; unfilled
                        // positions stay zero, so the rest of the tone is silence.
                        while (numWritten < numSamples) {
                            val samplesGenerated = modulator.getSamples()
                            if (samplesGenerated <= 0) break
                            for (i in 0 until samplesGenerated) {
                                if (numWritten < numSamples) {
                                    samples[numWritten++] = (buffer[i] * Short.MAX_VALUE * 0.85f).toInt().toShort()
                                }
                            }
                        }
                    }
                    val audioTrack = AudioTrack.Builder()
                        .setAudioAttributes(
                            android.media.AudioAttributes.Builder()
                                .setUsage(android.media.AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build()
                        )
                        .setAudioFormat(
                            android.media.AudioFormat.Builder()
                                .setSampleRate(SAMPLE_RATE)
                                .setChannelMask(android.media.AudioFormat.CHANNEL_OUT_MONO)
                                .setEncoding(android.media.AudioFormat.ENCODING_PCM_16BIT)
                                .build()
                        )
                        .setBufferSizeInBytes(samples.size * Short.SIZE_BYTES)
                        .setTransferMode(AudioTrack.MODE_STATIC)
                        .build()

                    audioTrack.write(samples, 0, samples.size)
                    audioTrack.play()
                    // Waits the requested duration plus 60 ms, not the generated buffer length,
                    // before stopping.
                    Thread.sleep(durationMs + 60L)
                    audioTrack.stop()
                    audioTrack.release()
                } catch (e: Exception) {
                    Log.e(TAG, "Error playing test tone: ${e.message}")
                } finally {
                    // Unmutes reception even when generation or playback failed.
                    resumeRxAfterTx()
                }
            }
        }
    }

    /**
     * Called from start. "BLUETOOTH" selects communication mode with SCO, "SPEAKER" forces the
     * built-in speaker, and any other value, including "AUTO" or missing settings, takes the AUTO
     * branch. Errors are only logged.
     */
    fun setupAudioRouting() {
        val am = audioManager ?: return
        try {
            val routePref = settings?.afskAudioRouting ?: "AUTO"
            
            if (routePref == "BLUETOOTH") {
                am.mode = AudioManager.MODE_IN_COMMUNICATION
                enableBluetoothSco(am)
            } else {
                val forceBuiltinSpeaker = (routePref == "SPEAKER")
                
                if (forceBuiltinSpeaker) {
                    // Wyłącz Bluetooth SCO i włącz głośnomówiący głośnik wbudowany
                    disableBluetoothSco(am)
                    am.mode = AudioManager.MODE_NORMAL
                    
                    // On API 31+ a built-in speaker is chosen from the available communication
                    // devices, with the speakerphone flag as fallback when none is listed; older
                    // releases only have the flag.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        val availableDevices = am.availableCommunicationDevices
                        val builtinSpeaker = availableDevices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                        if (builtinSpeaker != null) {
                            am.setCommunicationDevice(builtinSpeaker)
                        } else {
                            @Suppress("DEPRECATION")
                            am.isSpeakerphoneOn = true
                        }
                    } else {
                        @Suppress("DEPRECATION")
                        am.isSpeakerphoneOn = true
                    }
                    _activeAudioRoute.value = "Głośnik wbudowany"
                } else {
                    // tryb AUTO: wyłącz Bluetooth SCO i priorytetyzuj słuchawki przewodowe
                    disableBluetoothSco(am)
                    am.mode = AudioManager.MODE_NORMAL
                    
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        val availableDevices = am.availableCommunicationDevices
                        // Wired headset, wired headphones and USB headset are all accepted, and
                        // the first one in the platform list wins.
                        val wired = availableDevices.firstOrNull { it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET || it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || it.type == AudioDeviceInfo.TYPE_USB_HEADSET }
                        if (wired != null) {
                            am.setCommunicationDevice(wired)
                            _activeAudioRoute.value = "Słuchawki / Zestaw przewodowy"
                        } else {
                            // With no wired device the communication device is cleared, and the
                            // label is read back from what the system now reports.
                            am.clearCommunicationDevice()
                            updateActiveRouteLabel()
                        }
                    } else {
                        @Suppress("DEPRECATION")
                        am.isSpeakerphoneOn = false
                        updateActiveRouteLabel()
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error setting up audio routing: ${e.message}")
        }
    }

    /**
     * On API 31+ the SCO device is selected as the communication device when present, and the
     * legacy SCO calls are made on every API level. The flag and label are set at once, before any
     * broadcast confirms the link.
     */
    private fun enableBluetoothSco(am: AudioManager) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val availableDevices = am.availableCommunicationDevices
                val bluetooth = availableDevices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
                if (bluetooth != null) {
                    val success = am.setCommunicationDevice(bluetooth)
                    Log.d(TAG, "setCommunicationDevice(TYPE_BLUETOOTH_SCO) = $success")
                }
            }
            @Suppress("DEPRECATION")
            am.startBluetoothSco()
            @Suppress("DEPRECATION")
            am.isBluetoothScoOn = true
            _bluetoothScoActive.value = true
            _activeAudioRoute.value = "Bluetooth Audio (SCO)"
        } catch (e: Exception) {
            Log.w(TAG, "Could not start Bluetooth SCO: ${e.message}")
        }
    }

    /**
     * SCO is stopped only if the platform reports it on, while on API 31+ the communication device
     * is cleared in every case.
     */
    private fun disableBluetoothSco(am: AudioManager) {
        try {
            @Suppress("DEPRECATION")
            if (am.isBluetoothScoOn) {
                am.stopBluetoothSco()
                am.isBluetoothScoOn = false
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                am.clearCommunicationDevice()
            }
            _bluetoothScoActive.value = false
        } catch (e: Exception) {
            Log.w(TAG, "Error stopping Bluetooth SCO: ${e.message}")
        }
    }

    /**
     * Called from stop to undo setupAudioRouting: no SCO, no communication device, speakerphone
     * off and MODE_NORMAL, then the label is recomputed.
     */
    fun resetAudioRouting() {
        val am = audioManager ?: return
        try {
            disableBluetoothSco(am)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                am.clearCommunicationDevice()
            }
            @Suppress("DEPRECATION")
            am.isSpeakerphoneOn = false
            am.mode = AudioManager.MODE_NORMAL
            updateActiveRouteLabel()
        } catch (e: Exception) {
            Log.w(TAG, "Error resetting audio routing: ${e.message}")
        }
    }

    /**
     * Derives the label from the system rather than from the requested mode. On API 31+ it uses
     * the communication device type, otherwise the SCO and speakerphone flags, with SCO taking
     * precedence.
     */
    private fun updateActiveRouteLabel() {
        val am = audioManager ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val currentDevice = am.communicationDevice
            _activeAudioRoute.value = when (currentDevice?.type) {
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "Bluetooth Audio (SCO)"
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "Głośnik wbudowany"
                AudioDeviceInfo.TYPE_WIRED_HEADSET, 
                AudioDeviceInfo.TYPE_WIRED_HEADPHONES, 
                AudioDeviceInfo.TYPE_USB_HEADSET -> "Słuchawki / Zestaw przewodowy"
                else -> "Domyślne urządzenie audio"
            }
        } else {
            _activeAudioRoute.value = when {
                am.isBluetoothScoOn -> "Bluetooth Audio (SCO)"
                am.isSpeakerphoneOn -> "Głośnik wbudowany"
                else -> "Domyślne / Słuchawki"
            }
        }
    }

    /**
     * Returns name and address of bonded devices. The list is empty on API 31+ without
     * BLUETOOTH_CONNECT, without an adapter, or when the bonded set is null, and an exception
     * returns whatever was collected before it.
     */
    fun getPairedBluetoothDevices(context: Context): List<BluetoothDeviceInfo> {
        val list = mutableListOf<BluetoothDeviceInfo>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return list
            }
        }
        
        try {
            @Suppress("DEPRECATION")
            val adapter = BluetoothAdapter.getDefaultAdapter() ?: return list
            val pairedDevices = adapter.bondedDevices ?: return list
            for (dev in pairedDevices) {
                // Devices with no readable name get a placeholder label.
                val name = dev.name ?: "Nieznane urządzenie"
                list.add(BluetoothDeviceInfo(name, dev.address))
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error fetching paired Bluetooth devices: ${e.message}")
        }
        return list
    }
}
