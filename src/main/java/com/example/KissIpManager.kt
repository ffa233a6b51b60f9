/*
 * Keeps a single TCP link to a KISS tunnel, turning received KISS frames into APRS packet strings
 * and wrapping outgoing APRS packets in KISS data frames. connect always calls disconnect first,
 * then launches a coroutine that opens the socket and starts a reader coroutine. The reader feeds
 * raw bytes into a byte-level decoder whose state persists across reads, and each completed frame
 * is decoded into packets. Results, counters, status text and the transmit and receive indicators
 * are published as StateFlows, and each packet also goes to an optional callback. cleanupSocket is
 * the common teardown for disconnect, a failed connect and a closed reader.
 */
package com.example

import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object KissIpManager {
    private const val TAG = "KissIpManager"

    /**
     * Dispatchers.IO suits the blocking connect and read calls, and SupervisorJob keeps a failing
     * child, such as the reader, from cancelling the timer and flash jobs.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private val _connectionState = MutableStateFlow(KissIpConnectionState.DISCONNECTED)
    val connectionState = _connectionState.asStateFlow()

    private val _isTransmitting = MutableStateFlow(false)
    val isTransmitting = _isTransmitting.asStateFlow()

    /**
     * All three checks must pass, so this is false while CONNECTING, because socket is only set
     * once the connect succeeds.
     */
    val isConnected: Boolean
        get() = _connectionState.value == KissIpConnectionState.CONNECTED && socket?.isConnected == true && socket?.isClosed == false

    private val _packetsTx = MutableStateFlow(0)
    val packetsTx = _packetsTx.asStateFlow()

    private val _packetsRx = MutableStateFlow(0)
    val packetsRx = _packetsRx.asStateFlow()

    private val _lastRxPacket = MutableStateFlow("")
    val lastRxPacket = _lastRxPacket.asStateFlow()

    private val _statusMessage = MutableStateFlow("Rozłączono")
    val statusMessage = _statusMessage.asStateFlow()

    // Briefly true after each decoded frame, for the UI RX indicator
    private val _rxFrameDecodedEvent = MutableStateFlow(false)
    val rxFrameDecodedEvent = _rxFrameDecodedEvent.asStateFlow()

    private var currentHost = ""
    private var currentPort = 0

    /**
     * Invoked once per decoded packet on the Main dispatcher, and read at invoke time, so
     * replacing it affects later packets only.
     */
    var onPacketReceivedCallback: ((String) -> Unit)? = null

    private var socket: Socket? = null
    private var pendingSocket: Socket? = null
    private var inputStream: InputStream? = null
    private var outputStream: OutputStream? = null

    private var connectionJob: Job? = null
    private var readerJob: Job? = null
    private var rxFrameFlashJob: Job? = null
    private var txTimerJob: Job? = null

    /**
     * rxBuffer, inKissFrame and isEscaping together hold the frame decoder's state between reads;
     * every access locks rxBuffer.
     */
    private val rxBuffer = ByteArrayOutputStream()
    private var inKissFrame = false
    private var isEscaping = false

    // KISS Special Characters constants
    private const val FEND: Byte = 0xC0.toByte()
    private const val FESC: Byte = 0xDB.toByte()
    private const val TFEND: Byte = 0xDC.toByte()
    private const val TFESC: Byte = 0xDD.toByte()
    /**
     * A command byte of 0x00 means a data frame on port 0: the low nibble is the command and the
     * high nibble the port.
     */
    private const val KISS_DATA_CMD: Byte = 0x00

    @Synchronized
    fun connect(host: String, port: Int) {
        val cleanHost = host.trim()
        if (cleanHost.isBlank() || port <= 0) {
            _statusMessage.value = "Nieprawidłowy adres IP lub port ($cleanHost:$port)"
            _connectionState.value = KissIpConnectionState.ERROR
            return
        }

        // Already active
        if (isConnected && cleanHost == currentHost && port == currentPort) {
            Log.d(TAG, "Already connected to KISS over TCP/IP: $cleanHost:$port")
            return
        }

        // Cancels the previous connect and reader jobs and closes their sockets before the new
        // fields are set, so a reconnect to another host drops the old link. The monitor is
        // reentrant, so calling this synchronized method from connect does not deadlock.
        disconnect()
        currentHost = cleanHost
        currentPort = port

        connectionJob = scope.launch {
            try {
                _connectionState.value = KissIpConnectionState.CONNECTING
                _statusMessage.value = "Łączenie z tunelem KISS TCP/IP: $cleanHost:$port..."
                Log.i(TAG, "Connecting to KISS TCP tunnel at $cleanHost:$port...")

                val soc = Socket()
                soc.tcpNoDelay = true
                soc.keepAlive = true
                // A zero timeout makes reads block with no limit, so the reader loop ends only on
                // end of stream, a closed socket or an exception.
                soc.soTimeout = 0
                // Stored before the blocking connect so that disconnect() can close it and cut the
                // up to 6 s wait short; connect() then throws and the cancelled job's catch block
                // leaves the state to disconnect().
                pendingSocket = soc

                soc.connect(
                    InetSocketAddress(cleanHost, port),
                    6000 //6s timeout
                )

                // Assigned only after a successful connect, which is what lets the reader's
                // finally block tell whether it still owns the current socket.
                socket = soc
                pendingSocket = null
                inputStream = soc.getInputStream()
                outputStream = soc.getOutputStream()

                _connectionState.value = KissIpConnectionState.CONNECTED
                _statusMessage.value = "Połączono z tunelem KISS: $cleanHost:$port"
                Log.i(TAG, "Connected to KISS TCP tunnel at $cleanHost:$port")

                startReaderLoop(soc)
            } catch (e: Exception) {
                // A job cancelled by disconnect() leaves the state and any newer socket alone.
                if (!isActive) return@launch
                pendingSocket = null
                Log.e(TAG, "Failed connecting to KISS TCP tunnel $cleanHost:$port: ${e.message}")
                _connectionState.value = KissIpConnectionState.ERROR
                _statusMessage.value = "Błąd połączenia: ${e.message ?: "błąd sieci"}"
                cleanupSocket()
            }
        }
    }

    /**
     * Runs blocking reads on its own job, so connectionJob completes as soon as this loop is
     * launched.
     */
    private fun startReaderLoop(soc: Socket) {
        readerJob?.cancel()
        readerJob = scope.launch {
            val buffer = ByteArray(2048)
            try {
                val ins = soc.getInputStream()
                while (isActive && !soc.isClosed) {
                    val bytesRead = ins.read(buffer)
                    // read returns -1 when the remote side closes its end of the stream.
                    if (bytesRead < 0) {
                        Log.i(TAG, "KISS TCP tunnel closed by remote host")
                        break
                    }
                    if (bytesRead > 0) {
                        handleIncomingBytes(buffer, bytesRead)
                    }
                }
            } catch (e: Exception) {
                if (isActive) {
                    Log.w(TAG, "KISS TCP read error: ${e.message}")
                }
            } finally {
                // Only the reader of the current socket resets state; after disconnect or a
                // reconnect, socket is null or a newer socket, so that newer state is kept.
                if (socket == soc) {
                    _connectionState.value = KissIpConnectionState.DISCONNECTED
                    _statusMessage.value = "Połączenie z tunelem KISS zostało zamknięte"
                    cleanupSocket()
                }
            }
        }
    }

    /**
     * Byte-level KISS unstuffing. For example C0 00 41 DB DC 42 C0 fills the buffer with 00 41 C0
     * 42, and that frame is handed on when the second C0 arrives. processKissFrame runs while the
     * rxBuffer lock is held.
     */
    private fun handleIncomingBytes(bytes: ByteArray, length: Int) {
        synchronized(rxBuffer) {
            for (i in 0 until length) {
                val b = bytes[i]
                if (b == FEND) {
                    // Back-to-back FENDs leave the buffer empty, so no empty frame is processed.
                    if (inKissFrame && rxBuffer.size() > 0) {
                        val frame = rxBuffer.toByteArray()
                        processKissFrame(frame)
                        rxBuffer.reset()
                        isEscaping = false
                    }
                    // Every FEND also opens a new frame, so one closing FEND starts the next frame
                    // too; bytes before the first FEND are dropped.
                    inKissFrame = true
                    rxBuffer.reset()
                    isEscaping = false
                } else if (inKissFrame) {
                    if (isEscaping) {
                        if (b == TFEND) {
                            rxBuffer.write(FEND.toInt())
                        } else if (b == TFESC) {
                            rxBuffer.write(FESC.toInt())
                        } else {
                            // An escape followed by any other byte writes that byte as it is and
                            // drops the escape.
                            rxBuffer.write(b.toInt())
                        }
                        isEscaping = false
                    } else {
                        if (b == FESC) {
                            isEscaping = true
                        } else {
                            rxBuffer.write(b.toInt())
                        }
                    }
                }
            }

            // Flush an oversized buffer so a missing frame end cannot grow it without limit
            if (rxBuffer.size() > 2048) {
                val frame = rxBuffer.toByteArray()
                processKissFrame(frame)
                rxBuffer.reset()
                // After a forced flush, bytes are ignored until the next FEND opens a frame.
                inKissFrame = false
                isEscaping = false
            }
        }
    }

    private fun processKissFrame(frame: ByteArray) {
        if (frame.isEmpty()) return
        val commandNum = frame[0].toInt() and 0xFF
        // Any command byte with a zero low nibble counts as data, whatever the port: 0x00 and 0x10
        // are both data, 0x06 is skipped, and 0x16 is not skipped and reaches decoding with its
        // command byte included.
        val isDataCmd = (commandNum and 0x0F) == 0
        // Skip non-data KISS commands for port 0
        if (!isDataCmd && commandNum in 1..15) return
        // A data frame that holds only its command byte keeps that single byte as the payload.
        val ax25Bytes = if (isDataCmd && frame.size > 1) frame.copyOfRange(1, frame.size) else frame

        // 1. Multi-frame decoding of the payload
        var decodedFrames = BleKissManager.decodeAllAx25Frames(ax25Bytes)
        // 2. Retry on the whole frame, command byte included
        if (decodedFrames.isEmpty() && isDataCmd && frame.size > 1) {
            decodedFrames = BleKissManager.decodeAllAx25Frames(frame)
        }
        // 3. Fallback for single packets
        if (decodedFrames.isEmpty()) {
            val single = AudioAfskManager.decodeAx25Packet(ax25Bytes)
            decodedFrames = if (single != null) listOf(single) else emptyList()
        }

        if (decodedFrames.isNotEmpty()) {
            for (decoded in decodedFrames) {
                // Each packet in a multi-frame result is counted, and lastRxPacket ends up holding
                // the last one.
                _packetsRx.value = _packetsRx.value + 1
                Log.d(TAG, "Decoded AX.25 packet from KISS TCP tunnel: $decoded")
                _lastRxPacket.value = decoded

                // Trigger RX event flash
                _rxFrameDecodedEvent.value = true
                // A new packet restarts the flash timer, so a burst keeps the indicator on until
                // 1000 ms after the last packet.
                rxFrameFlashJob?.cancel()
                rxFrameFlashJob = scope.launch {
                    delay(1000)
                    _rxFrameDecodedEvent.value = false
                }

                // A new scope is made for each packet and is not a child of scope, so disconnect
                // does not cancel callbacks already queued.
                CoroutineScope(Dispatchers.Main).launch {
                    onPacketReceivedCallback?.invoke(decoded)
                }
            }
        } else {
            // 4. Try raw payload parsing as text packets
            try {
                // Reached only when all three decoders returned nothing; the bytes are then tried
                // as plain text.
                val textPayload = String(ax25Bytes, Charsets.UTF_8).trim()
                // Accept only printable ASCII text that looks like an APRS packet
                if (
                    textPayload.isNotEmpty() &&
                    textPayload.all { it == '\r' || it == '\n' || (it in ' '..'~') } &&
                    textPayload.contains(">") && textPayload.contains(":")
                ) {
                    val raw = textPayload.substringBefore(">").trim()
                    val senderCallsign = AprsParser.sanitizeSenderCallsign(raw)
                    // Example: "SP5ABC-9" has 8 characters and passes, while "0AB" fails on its
                    // leading zero and "AB" is too short.
                    if (senderCallsign.length in 3..9 && !senderCallsign.startsWith("0") && senderCallsign.all { it.isLetterOrDigit() || it == '-' }) {
                        // Keeps everything after the first '>' and replaces only the sender with
                        // its sanitized form.
                        val formatted = "$senderCallsign>" + textPayload.substringAfter(">")
                        _packetsRx.value = _packetsRx.value + 1
                        Log.d(TAG, "Decoded text packet from KISS TCP tunnel: $formatted")
                        _lastRxPacket.value = formatted

                        // Trigger RX event flash
                        _rxFrameDecodedEvent.value = true
                        rxFrameFlashJob?.cancel()
                        rxFrameFlashJob = scope.launch {
                            delay(1200)
                            _rxFrameDecodedEvent.value = false
                        }

                        CoroutineScope(Dispatchers.Main).launch {
                            onPacketReceivedCallback?.invoke(formatted)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Failed parsing raw KISS payload: ${e.message}")
            }
        }
    }

    /**
     * Returns false when there is no output stream. The object monitor also stops two sends from
     * interleaving their bytes, but the write runs on the caller's thread while the lock is held.
     */
    @Synchronized
    fun sendAprsPacket(
        callsign: String,
        digipath: String = "WIDE1-1,WIDE2-1",
        destCallsign: String = "AP3VSS",
        payload: String
    ): Boolean {
        val os = outputStream
        if (os == null) {
            Log.w(TAG, "Cannot send packet: KISS TCP tunnel not connected")
            return false
        }

        try {
            // The indicator turns off 1200 ms after the send starts, however long the write
            // actually takes.
            _isTransmitting.value = true
            txTimerJob?.cancel()
            txTimerJob = scope.launch {
                delay(1200)
                _isTransmitting.value = false
            }

            val ax25Frame = BleKissManager.buildAx25Frame(
                sourceCallsign = callsign,
                destCallsign = destCallsign,
                digipath = digipath,
                payload = payload
            )

            // Encode into KISS Frame
            val kissOut = ByteArrayOutputStream()
            // The frame is FEND, the command byte, the escaped AX.25 bytes, then FEND. Inside the
            // body a C0 becomes DB DC and a DB becomes DB DD, so FEND appears only at the edges.
            kissOut.write(FEND.toInt())
            kissOut.write(KISS_DATA_CMD.toInt()) // CMD = Data port 0

            for (byte in ax25Frame) {
                if (byte == FEND) {
                    kissOut.write(FESC.toInt())
                    kissOut.write(TFEND.toInt())
                } else if (byte == FESC) {
                    kissOut.write(FESC.toInt())
                    kissOut.write(TFESC.toInt())
                } else {
                    kissOut.write(byte.toInt())
                }
            }
            kissOut.write(FEND.toInt())

            val outBytes = kissOut.toByteArray()
            os.write(outBytes)
            os.flush()

            _packetsTx.value = _packetsTx.value + 1
            Log.d(TAG, "Sent APRS KISS packet via TCP tunnel: $callsign->$destCallsign:$payload")
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Error sending KISS packet over TCP tunnel: ${e.message}", e)
            _statusMessage.value = "Błąd wysyłania: ${e.message}"
            txTimerJob?.cancel()
            _isTransmitting.value = false
            return false
        }
    }

    /**
     * Jobs are cancelled before the sockets close, so a connect that fails because its socket was
     * closed sees itself inactive and does not overwrite DISCONNECTED with ERROR.
     */
    @Synchronized
    fun disconnect() {
        connectionJob?.cancel()
        connectionJob = null
        readerJob?.cancel()
        readerJob = null
        cleanupSocket()
        _connectionState.value = KissIpConnectionState.DISCONNECTED
        _statusMessage.value = "Rozłączono"
        _rxFrameDecodedEvent.value = false
        rxFrameFlashJob?.cancel()
        rxFrameFlashJob = null
        txTimerJob?.cancel()
        txTimerJob = null
        _isTransmitting.value = false
    }

    /**
     * Close errors are swallowed so that every field is still nulled. The decoder is reset under
     * its lock so the next connection starts outside any frame. Called from disconnect, the
     * connect failure path and the reader's finally block.
     */
    private fun cleanupSocket() {
        try {
            pendingSocket?.close()
        } catch (e: Exception) {}
        pendingSocket = null
        try {
            inputStream?.close()
        } catch (e: Exception) {}
        try {
            outputStream?.close()
        } catch (e: Exception) {}
        try {
            socket?.close()
        } catch (e: Exception) {}
        
        inputStream = null
        outputStream = null
        socket = null
        
        synchronized(rxBuffer) {
            rxBuffer.reset()
            inKissFrame = false
            isEscaping = false
        }
    }
}
