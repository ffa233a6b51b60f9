/*
 * Manages a Bluetooth LE link to a KISS radio modem: it scans and lists devices, connects over
 * GATT, picks a write and a notify characteristic, and carries APRS packets both ways.
 * Notification bytes pass through a KISS deframer and then an AX.25 address/UI decoder. The
 * decoder emits TNC2-style text lines, which reach onPacketReceivedCallback on the main
 * dispatcher. Outgoing text becomes an AX.25 UI frame, is KISS-escaped, and is cut into MTU-sized
 * fragments. Each acknowledged fragment write waits for its onCharacteristicWrite status through a
 * blocking queue. All state lives in one singleton and reaches the UI through StateFlows.
 */
package com.example

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * A singleton, so there is one GATT client, one scan and one receive buffer for the whole process;
 * connect() closes any earlier link before it opens a new one.
 */
object BleKissManager {
    private const val TAG = "BleKissManager"

    // KISS protocol constants
    private const val FEND: Byte = 0xC0.toByte()
    /**
     * Inside a frame, a data byte equal to FEND is sent as FESC TFEND and a byte equal to FESC as
     * FESC TFESC. For example, a payload byte C0 goes on the air as DB DC, and DB goes as DB DD.
     */
    private const val FESC: Byte = 0xDB.toByte()
    private const val TFEND: Byte = 0xDC.toByte()
    private const val TFESC: Byte = 0xDD.toByte()

    // Modes / Commands
    private const val KISS_DATA_CMD: Byte = 0x00

    // Common UUIDs for KISS BLE modems
    // 1. HM-10 style UART with a single characteristic:
    val HM10_SERVICE_UUID: UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")
    /**
     * When this service exists, the one characteristic is used both for writing and for
     * notifications.
     */
    val HM10_CHAR_UUID: UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")

    // 2. Nordic UART Service:
    val NUS_SERVICE_UUID: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
    /**
     * These are named from the radio's side: the phone writes to the "RX" characteristic and
     * receives notifications from the "TX" one, so onServicesDiscovered stores them swapped into
     * txCharacteristic and rxCharacteristic.
     */
    val NUS_RX_CHAR_UUID: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e") // Write
    val NUS_TX_CHAR_UUID: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e") // Notify

    /**
     * Standard Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
     * to it asks the peripheral to start sending notifications.
     */
    val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    private var bluetoothAdapter: BluetoothAdapter? = null
    private var bluetoothGatt: BluetoothGatt? = null
    /**
     * This can be the very same object as rxCharacteristic when the radio exposes one combined
     * characteristic. Both are cleared on every disconnect path.
     */
    private var txCharacteristic: BluetoothGattCharacteristic? = null // Write to this (phone -> radio)
    private var rxCharacteristic: BluetoothGattCharacteristic? = null // Notify from this (radio -> phone)

    // Negotiated ATT MTU (BLE default is 23, limiting writes to 20 bytes)
    private var negotiatedMtu: Int = 23

    // Statuses of onCharacteristicWrite; an acknowledged write waits for its own before the next.
    private val writeResults = LinkedBlockingQueue<Int>()

    // Incoming packet buffer for KISS state machine
    private var inKissFrame = false
    /**
     * isEscaping is true only between a FESC byte and the byte after it. inKissFrame becomes true
     * at the first FEND, and bytes seen before that are dropped.
     */
    private var isEscaping = false
    /**
     * This holds the unescaped bytes of the current frame. It also serves as the lock in
     * handleIncomingBleBytes, so deframing state is only touched under it.
     */
    private val rxBuffer = ByteArrayOutputStream()

    // Flows for UI tracking
    private val _connectionState = MutableStateFlow(BleConnectionState.DISCONNECTED)
    /**
     * Read-only views for the UI; only this object writes the backing MutableStateFlows, from both
     * the caller's thread and GATT binder threads.
     */
    val connectionState = _connectionState.asStateFlow()

    private val _isScanning = MutableStateFlow(false)
    val isScanning = _isScanning.asStateFlow()

    private val _discoveredDevices = MutableStateFlow<List<BleDeviceItem>>(emptyList())
    /**
     * Each update replaces the whole list with a new instance, so collectors see every change;
     * likely radios are put at the front when first seen.
     */
    val discoveredDevices = _discoveredDevices.asStateFlow()

    private val _connectedDeviceName = MutableStateFlow<String?>(null)
    val connectedDeviceName = _connectedDeviceName.asStateFlow()

    private val _connectedDeviceAddress = MutableStateFlow<String?>(null)
    val connectedDeviceAddress = _connectedDeviceAddress.asStateFlow()

    private val _statusMessage = MutableStateFlow("Rozłączono")
    val statusMessage = _statusMessage.asStateFlow()

    // TX/RX stats
    private val _packetsTx = MutableStateFlow(0)
    /**
     * Counts packets whose every fragment was accepted by sendAprsPacket.
     */
    val packetsTx = _packetsTx.asStateFlow()

    private val _packetsRx = MutableStateFlow(0)
    /**
     * Counts KISS data frames with at least one payload byte, whether or not they decode to a
     * line.
     */
    val packetsRx = _packetsRx.asStateFlow()

    // Callback for valid APRS packets received over BLE
    var onPacketReceivedCallback: ((String) -> Unit)? = null

    /**
     * CONNECTED is only set once service discovery has found both characteristics, not when the
     * link itself comes up.
     */
    val isConnected: Boolean
        get() = _connectionState.value == BleConnectionState.CONNECTED

    /**
     * This caches the adapter. startScan and connect also look it up from their Context when it is
     * still null, so calling init first is optional.
     */
    fun init(context: Context) {
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        bluetoothAdapter = bluetoothManager?.adapter
    }

    // ---------------------------------------------------------
    // DEVICE DISCOVERY & SCANNING
    // ---------------------------------------------------------

    @SuppressLint("MissingPermission")
    fun startScan(context: Context) {
        // The also block stores whatever the lookup returns, null included, so a later call
        // repeats the lookup if no adapter was found.
        val adapter = bluetoothAdapter ?: (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter.also {
            bluetoothAdapter = it
        }

        if (adapter == null || !adapter.isEnabled) {
            _statusMessage.value = ""
            return
        }

        val scanner = adapter.bluetoothLeScanner
        if (scanner == null) {
            _statusMessage.value = "Skaner BLE niedostępny"
            return
        }

        // A scan already running is stopped first, or the new start would fail and leave it running.
        stopScan()
        // The list is emptied before bonded devices are seeded, so nothing from a previous scan
        // survives a restart.
        _discoveredDevices.value = emptyList()
        _isScanning.value = true
        _statusMessage.value = "Skanowanie urządzeń BLE..."

        // Seed the list with bonded devices
        try {
            // Bonded devices are listed even when out of range. They carry RSSI -60 until a live
            // scan result with the same address replaces the entry.
            adapter.bondedDevices?.let { bonded ->
                val startList = bonded.map { dev ->
                    val name = dev.name ?: "Nieznane urządzenie"
                    val isRadio = name.isLikelyVgcRadio()
                    BleDeviceItem(
                        name = name,
                        address = dev.address,
                        rssi = -60, // Bonded default RSSI
                        isKnownRadio = isRadio,
                        isBonded = true
                    )
                }
                _discoveredDevices.value = startList
            }
        } catch (e: Exception) {
            // Reading bonded devices can throw SecurityException when the Bluetooth connect
            // permission is not granted; the scan still goes ahead without them.
            Log.w(TAG, "Cannot read bonded devices: ${e.message}")
        }

        try {
            val scanSettings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build()

            // Null filters means every advertising device is reported. Low-latency mode trades
            // battery for faster discovery. If this throws, the scan is retried once with default
            // settings.
            scanner.startScan(null, scanSettings, scanCallback)
        } catch (e: Exception) {
            try {
                scanner.startScan(scanCallback)
            } catch (e2: Exception) {
                // Both start attempts failed, so the scanning flag is rolled back and the error
                // text is shown.
                _isScanning.value = false
                _statusMessage.value = "Błąd skanowania: ${e2.message}"
            }
        }
    }

    @SuppressLint("MissingPermission")
    fun stopScan() {
        // This guard makes the call a no-op when no scan is running, which includes the stopScan
        // call at the start of a first startScan.
        if (!_isScanning.value) return
        try {
            bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
        } catch (e: Exception) {
            Log.w(TAG, "Error stopping scan: ${e.message}")
        }
        _isScanning.value = false
        // The status line is left alone while connected, so stopping a scan does not hide the
        // connection message.
        if (_connectionState.value != BleConnectionState.CONNECTED) {
            _statusMessage.value = "Skanowanie zatrzymane"
        }
    }

    /**
     * The same callback instance must be passed to both startScan and stopScan; the scanner
     * matches a scan to stop by this object.
     */
    private val scanCallback = object : ScanCallback() {
        @SuppressLint("MissingPermission")
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            handleScanResult(result)
        }

        // Batched results only arrive with a report delay; each one is merged exactly like a
        // single result.
        override fun onBatchScanResults(results: MutableList<ScanResult>?) {
            results?.forEach { handleScanResult(it) }
        }

        override fun onScanFailed(errorCode: Int) {
            _isScanning.value = false
            _statusMessage.value = "Błąd skanowania BLE: kod $errorCode"
        }
    }

    @SuppressLint("MissingPermission")
    private fun handleScanResult(result: ScanResult) {
        // The name taken from the advertisement is preferred over the cached device name, which
        // may be missing for devices never connected.
        val device = result.device ?: return
        val name = result.scanRecord?.deviceName ?: device.name
        val address = device.address ?: return
        val rssi = result.rssi

        val isBonded = try { device.bondState == BluetoothDevice.BOND_BONDED } catch (e: Exception) { false }

        // Entries are matched by MAC address ignoring case, so repeated advertisements update one
        // row instead of adding duplicates.
        val currentList = _discoveredDevices.value.toMutableList()
        val existingIndex = currentList.indexOfFirst { it.address.equals(address, ignoreCase = true) }

        // A name already learned is kept when later advertisements leave the name out. With no
        // name at all, address AA:BB:CC:DD:EE:FF shows as "Nieznane BLE (EE:FF)".
        val displayedName = if (!name.isNullOrBlank()) {
            name
        } else if (existingIndex >= 0 && currentList[existingIndex].name != "Nieznane BLE" && currentList[existingIndex].name != "Nieznane urządzenie") {
            currentList[existingIndex].name
        } else {
            "Nieznane BLE (${address.takeLast(5)})"
        }

        val isRadio = displayedName.isLikelyVgcRadio()
        // The bonded flag is sticky: once an entry is marked bonded, a later result reporting
        // otherwise does not clear it.
        val wasBonded = isBonded || (existingIndex >= 0 && currentList[existingIndex].isBonded)

        val item = BleDeviceItem(
            name = displayedName,
            address = address,
            rssi = rssi,
            isKnownRadio = isRadio,
            isBonded = wasBonded
        )

        // An existing entry is replaced in place and keeps its position, so only new likely radios
        // jump to the top.
        if (existingIndex >= 0) {
            currentList[existingIndex] = item
        } else {
            // Likely radios go to the top
            if (isRadio) {
                currentList.add(0, item)
            } else {
                currentList.add(item)
            }
        }
        _discoveredDevices.value = currentList
    }

    /**
     * The name is uppercased with Locale.US so the substring match does not change under
     * locale-specific case rules. The result only orders the list and sets isKnownRadio; it plays
     * no part in connecting.
     */
    private fun String.isLikelyVgcRadio(): Boolean {
        val n = this.uppercase(Locale.US)
        return n.contains("") ||
               n.contains("") ||
               n.contains("") ||
               n.contains("") ||
               n.contains("BENSHI") ||
               n.contains("") ||
               n.contains("") ||
               n.contains("") ||
               n.contains("KISS")
    }

    // ---------------------------------------------------------
    // CONNECTION & GATT HANDLING
    // ---------------------------------------------------------

    @SuppressLint("MissingPermission")
    fun connect(context: Context, address: String) {
        val adapter = bluetoothAdapter ?: (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter.also {
            bluetoothAdapter = it
        }

        // Without an enabled adapter the state goes straight to ERROR, and no GATT object is
        // created.
        if (adapter == null || !adapter.isEnabled) {
            _statusMessage.value = ""
            _connectionState.value = BleConnectionState.ERROR
            return
        }

        // Scanning is stopped before connecting. disconnect() closes any earlier client, so
        // connectionState briefly passes through DISCONNECTED before CONNECTING.
        stopScan()
        disconnect()

        _connectionState.value = BleConnectionState.CONNECTING
        _connectedDeviceAddress.value = address
        _statusMessage.value = "Łączenie z $address..."

        try {
            val device = adapter.getRemoteDevice(address)
            // The name can be null for a device the stack has not cached; the status text later
            // falls back to an empty name.
            _connectedDeviceName.value = device.name ?: ""
            // autoConnect=false makes one direct connection attempt, and TRANSPORT_LE keeps
            // dual-mode radios from being reached over classic Bluetooth. gattCallback events
            // arrive on a binder thread.
            bluetoothGatt = device.connectGatt(
                context,
                false,
                gattCallback,
                BluetoothDevice.TRANSPORT_LE
            )
        } catch (e: Exception) {
            _connectionState.value = BleConnectionState.ERROR
            _statusMessage.value = "${e.message}"
            Log.e(TAG, "connect failed", e)
        }
    }

    @SuppressLint("MissingPermission")
    fun disconnect() {
        // After close() no further callbacks arrive for this client, so the disconnected state is
        // set here and not left to onConnectionStateChange.
        try {
            bluetoothGatt?.disconnect()
            bluetoothGatt?.close()
        } catch (e: Exception) {
            Log.w(TAG, "Error disconnecting: ${e.message}")
        }
        bluetoothGatt = null
        txCharacteristic = null
        rxCharacteristic = null
        _connectionState.value = BleConnectionState.DISCONNECTED
        _statusMessage.value = "Rozłączono"
    }

    /**
     * All callbacks run on a Bluetooth binder thread. They share the fields of this object with
     * the UI-facing calls.
     */
    private val gattCallback = object : BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // Any non-success status, on connect or on a later drop, is treated as fatal: the
            // client is closed and the user must call connect again.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                _connectionState.value = BleConnectionState.ERROR
                _statusMessage.value = "Błąd GATT ($status)"
                gatt.close()
                bluetoothGatt = null
                return
            }

            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    // The state stays CONNECTING until discovery finds usable characteristics;
                    // discoverServices leads to onServicesDiscovered.
                    _connectionState.value = BleConnectionState.CONNECTING
                    _statusMessage.value = ""
                    // Discover services immediately
                    gatt.discoverServices()
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    _connectionState.value = BleConnectionState.DISCONNECTED
                    _statusMessage.value = "Rozłączono z modemem radia"
                    gatt.close()
                    bluetoothGatt = null
                    txCharacteristic = null
                    rxCharacteristic = null
                }
            }
        }

        @SuppressLint("MissingPermission")
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            // A failed discovery closes the client, leaving bluetoothGatt null so sendAprsPacket
            // returns false.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                _statusMessage.value = "$status"
                _connectionState.value = BleConnectionState.ERROR
                gatt.close()
                bluetoothGatt = null
                return
            }

            // Find the correct UART/Serial Port profile
            var targetTx: BluetoothGattCharacteristic? = null
            var targetRx: BluetoothGattCharacteristic? = null

            // HM-10 style single-characteristic service is checked first
            val hmService = gatt.getService(HM10_SERVICE_UUID)
            // The combined-characteristic service wins when present, and the other lookups are
            // skipped.
            if (hmService != null) {
                val singleChar = hmService.getCharacteristic(HM10_CHAR_UUID)
                if (singleChar != null) {
                    targetTx = singleChar
                    targetRx = singleChar
                    Log.d(TAG, "Found HM-10 / VR-N76 KISS service and characteristic FFE1")
                }
            }

            // Then the Nordic UART Service with separate write/notify characteristics
            if (targetTx == null) {
                val nusService = gatt.getService(NUS_SERVICE_UUID)
                if (nusService != null) {
                    // Either lookup may return null here; the generic search below then fills in
                    // whichever side is missing.
                    targetTx = nusService.getCharacteristic(NUS_RX_CHAR_UUID) // Write
                    targetRx = nusService.getCharacteristic(NUS_TX_CHAR_UUID) // Notify
                    Log.d(TAG, "Found Nordic NUS KISS service")
                }
            }

            // Fallback: traverse all services and search for characteristics with TX/RX properties
            if (targetTx == null || targetRx == null) {
                // Generic Access (0x1800) and Generic Attribute (0x1801) are skipped. The first
                // writable and the first notifying or indicating characteristic are taken in
                // service order, and they may come from different services.
                for (service in gatt.services) {
                    val serviceUuid = service.uuid.toString().lowercase(Locale.US)
                    if (serviceUuid.startsWith("00001800") || serviceUuid.startsWith("00001801")) {
                        continue
                    }
                    for (characteristic in service.characteristics) {
                        val props = characteristic.properties
                        val isWrite = (props and BluetoothGattCharacteristic.PROPERTY_WRITE) != 0 ||
                                      (props and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
                        val isNotify = (props and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 ||
                                       (props and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0

                        if (targetTx == null && isWrite) {
                            targetTx = characteristic
                        }
                        if (targetRx == null && isNotify) {
                            targetRx = characteristic
                        }
                    }
                }
            }

            // Without both a writable and a notifying characteristic no KISS traffic is possible,
            // so the link is closed and ERROR is reported.
            if (targetTx == null || targetRx == null) {
                _statusMessage.value = "Nie znaleziono profilu UART/KISS w radiu"
                _connectionState.value = BleConnectionState.ERROR
                gatt.close()
                bluetoothGatt = null
                return
            }

            // These are stored only after both are known, so a half-configured link never exposes
            // a write target.
            txCharacteristic = targetTx
            rxCharacteristic = targetRx

            // Enable notifications on RX char
            enableNotification(gatt, targetRx)

            // Request maximum MTU of 512
            gatt.requestMtu(512)

            // CONNECTED is set without waiting for the descriptor write or the MTU exchange to
            // finish. Until onMtuChanged reports, fragments are sized from the current
            // negotiatedMtu.
            _connectionState.value = BleConnectionState.CONNECTED
            val name = _connectedDeviceName.value ?: ""
            _statusMessage.value = "Połączono z TNC KISS BLE: $name"
            Log.d(TAG, "Successfully connected and configured TNC KISS BLE on $name")
        }

        // Statuses go into an unbounded queue, so offer never blocks the binder thread;
        // writeCharacteristicData waits for them with poll.
        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            writeResults.offer(status)
        }

        // A failed exchange leaves negotiatedMtu unchanged. Sending then keeps the smaller
        // fragment size, which still fits the default MTU.
        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                negotiatedMtu = mtu
                Log.d(TAG, "$mtu")
            }
        }

        // Deprecated variant of the notification callback
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // Older Android versions deliver notifications only through this overload, reading the
            // value from the characteristic; newer ones call the overload below. Both feed the
            // same deframer.
            val bytes = characteristic.value ?: return
            handleIncomingBleBytes(bytes)
        }

        // Notification callback that delivers the value directly
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray
        ) {
            handleIncomingBleBytes(value)
        }
    }

    @SuppressLint("MissingPermission")
    private fun enableNotification(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        // This only routes notifications to this client locally. The descriptor write below is
        // what makes the peripheral send them; without a CCCD only the local part happens.
        gatt.setCharacteristicNotification(characteristic, true)
        val descriptor = characteristic.getDescriptor(CCCD_UUID)
        if (descriptor != null) {
            // On API 33 and later the value goes directly into writeDescriptor. Older versions
            // need it stored on the descriptor first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            } else {
                @Suppress("DEPRECATION")
                descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                @Suppress("DEPRECATION")
                gatt.writeDescriptor(descriptor)
            }
        }
    }

    // ---------------------------------------------------------
    // KISS DECODING (RX FROM BLE)
    // ---------------------------------------------------------

    private fun handleIncomingBleBytes(bytes: ByteArray) {
        // The lock keeps the two notification overloads from interleaving bytes in rxBuffer and
        // the escape flags.
        synchronized(rxBuffer) {
            for (b in bytes) {
                // FEND both ends one frame and opens the next, and back-to-back FENDs yield
                // nothing. For example, C0 00 41 DB DC 42 C0 gives the frame 00 41 C0 42.
                if (b == FEND) {
                    if (inKissFrame && rxBuffer.size() > 0) {
                        // We have a completed KISS frame
                        val frameBytes = rxBuffer.toByteArray()
                        // This runs with the lock held, but user code is posted to the main
                        // dispatcher, so the lock is not held while the callback runs.
                        processKissFrame(frameBytes)
                        rxBuffer.reset()
                        isEscaping = false
                    }
                    inKissFrame = true
                    rxBuffer.reset()
                    isEscaping = false
                    continue
                }

                // Bytes before the first FEND are discarded, so a stream joined mid-frame
                // resynchronizes at the next FEND.
                if (!inKissFrame) continue

                if (isEscaping) {
                    // After FESC, TFEND and TFESC map back to FEND and FESC. Any other byte is
                    // kept as is, and the FESC is dropped.
                    when (b) {
                        TFEND -> rxBuffer.write(FEND.toInt())
                        TFESC -> rxBuffer.write(FESC.toInt())
                        else -> rxBuffer.write(b.toInt()) // Fallback
                    }
                    isEscaping = false
                } else if (b == FESC) {
                    isEscaping = true
                } else {
                    rxBuffer.write(b.toInt())
                }
            }
        }
    }

    private fun processKissFrame(frame: ByteArray) {
        if (frame.isEmpty()) return

        // Frame byte 0 is KISS Command / Port number
        val cmd = frame[0].toInt() and 0x0F
        // The low nibble is the command and the high nibble is the port, so data frames on every
        // port are accepted; 0x10 is port 1 data. Other commands, such as TNC parameter frames,
        // are ignored.
        if (cmd != KISS_DATA_CMD.toInt()) return // We only decode KISS data frames (cmd 0)
        // A data command with no payload is dropped and not counted.
        if (frame.size <= 1) return

        val payload = frame.copyOfRange(1, frame.size)
        // The counter goes up before decoding, so undecodable frames still count as received.
        _packetsRx.value += 1

        // Attempt to decode AX.25 payload
        val aprsLine = decodeAx25Frame(payload)
        // Only the first AX.25 frame found in the payload is delivered.
        if (aprsLine != null) {
            Log.d(TAG, "Decoded AX.25 KISS packet: $aprsLine")
            notifyPacketReceived(aprsLine)
        } else {
            // Fallback: the payload may already be a plain-text TNC2 line (SRC>DEST,PATH:info)
            try {
                val rawString = String(payload, Charsets.UTF_8).trim()
                // Text containing both '>' and ':' is taken as a TNC2 line; anything else that
                // failed AX.25 decoding is dropped without a log entry.
                if (rawString.contains(">") && rawString.contains(":")) {
                    Log.d(TAG, "Raw text KISS packet: $rawString")
                    notifyPacketReceived(rawString)
                }
            } catch (e: Exception) {
                Log.w(TAG, "Failed parsing raw KISS payload: ${e.message}")
            }
        }
    }

    private fun notifyPacketReceived(line: String) {
        // Each packet gets a fresh Main-dispatcher coroutine. The callback is read when the
        // coroutine runs, so it runs on the UI thread even though bytes arrive on a binder thread.
        CoroutineScope(Dispatchers.Main).launch {
            onPacketReceivedCallback?.invoke(line)
        }
    }

    // Parse AX.25 frame bytes into standard TNC2 lines
    // Loops to support several frames chained in one buffer
    internal fun decodeAllAx25Frames(bytes: ByteArray): List<String> {
        // 16 bytes is the smallest possible UI frame: two 7-byte addresses plus a control byte and
        // a PID byte.
        if (bytes.size < 16) return emptyList()
        val frames = mutableListOf<String>()
        var pos = 0
        while (pos < bytes.size && (bytes.size - pos) >= 16) {
            var frameParsed = false
            // Try small offsets: sometimes a few stray bytes/zeros precede the address field
            for (startOffset in pos..(bytes.size - 16).coerceAtMost(pos + 4)) {
                var offset = startOffset
                // 1. Decode Destination Callsign (6 bytes shifted + 1 SSID byte)
                val dest = decodeCallsign(bytes, offset) ?: continue
                offset += 7

                // 2. Decode Source Callsign (6 bytes shifted + 1 SSID byte)
                val source = decodeCallsign(bytes, offset) ?: continue
                // Bit 0 of an SSID byte is the address extension bit; when it is set on the
                // source, no digipeater addresses follow.
                val isEndOfPath = (bytes[offset + 6].toInt() and 0x01) != 0
                offset += 7

                // 3. Parse Digipeaters if present
                val digipeaters = mutableListOf<String>()
                var pathOk = true
                var hasMoreAddr = !isEndOfPath
                // Digipeaters are read until one carries the extension bit or fewer than 7 bytes
                // remain; an undecodable one rejects this start offset.
                while (hasMoreAddr && offset + 7 <= bytes.size) {
                    val digi = decodeCallsign(bytes, offset) ?: run { pathOk = false; null }
                    if (digi == null || !pathOk) break
                    // The H-bit marks an address that has already repeated the frame, shown in
                    // TNC2 text with a trailing '*'.
                    val isHBit = (bytes[offset + 6].toInt() and 0x80) != 0
                    val isLast = (bytes[offset + 6].toInt() and 0x01) != 0
                    offset += 7
                    digipeaters.add(if (isHBit) "$digi*" else digi)
                    if (isLast) hasMoreAddr = false
                }
                if (!pathOk) continue

                // Control and PID must both be present. Frames that are not UI frames fail the
                // check below, so the next offset is tried and then pos advances.
                if (offset + 2 > bytes.size) continue
                val controlByte = bytes[offset].toInt() and 0xFF
                offset++
                // Skip PID byte
                offset++

                // UI frame (control 0x03, P/F bit ignored)
                if ((controlByte and 0xEF) == 0x03) {
                    // Chaining boundary: look for next callstart from offset + 1
                    var endOffset = bytes.size
                    var nextFramePos = -1
                    // Later positions are scanned for a point where two callsigns decode back to
                    // back, skipping one leading 0x00 or 0xC0. That position ends the info field
                    // and becomes the next pos, whose five offsets include the skipped byte.
                    for (checkPos in offset + 1 until bytes.size - 15) {
                        // A leading 0x00 or FEND byte may precede the next address field
                        val leadByte = bytes[checkPos].toInt() and 0xFF
                        val candidateStart = if ((leadByte == 0 || leadByte == 0xC0) && checkPos + 1 + 16 <= bytes.size) checkPos + 1 else checkPos
                        val nextDest = decodeCallsign(bytes, candidateStart) ?: continue
                        val nextSrc = decodeCallsign(bytes, candidateStart + 7) ?: continue
                        endOffset = checkPos
                        nextFramePos = checkPos
                        break
                    }

                    // ISO-8859-1 maps each byte to exactly one char, so every byte value survives
                    // decoding unchanged.
                    val infoBytes = bytes.copyOfRange(offset, endOffset)
                    val rawInfoStr = String(infoBytes, Charsets.ISO_8859_1).trimEnd(*charArrayOf())
                    val infoStr = sanitizeInfoText(rawInfoStr)

                    // With digipeaters WIDE1-1* and WIDE2-1, the line reads
                    // SRC>DEST,WIDE1-1*,WIDE2-1:info, where SRC is the result of
                    // AprsParser.sanitizeSenderCallsign.
                    val digiStr = if (digipeaters.isNotEmpty()) ",${digipeaters.joinToString(",")}" else ""
                    val cleanSrc = AprsParser.sanitizeSenderCallsign(source)
                    frames.add("$cleanSrc>$dest$digiStr:$infoStr")

                    // Without a next frame, pos jumps to the end of the buffer and the outer loop
                    // ends.
                    pos = if (nextFramePos > 0) nextFramePos else bytes.size
                    frameParsed = true
                    break // break out of startOffset loop
                }
            }

            if (!frameParsed) {
                // When no offset in the window worked, sliding by one byte lets a frame behind
                // leading junk still be found.
                pos++ // Advance by 1 and resync
            }
        }
        return frames
    }

    // Returns the first decoded frame, if any
    internal fun decodeAx25Frame(bytes: ByteArray): String? {
        // Every chained frame is decoded, but only the first is returned, so later frames in the
        // same KISS payload are not delivered.
        return decodeAllAx25Frames(bytes).firstOrNull()
    }

    /**
     * The text is cut at the first character above code 126 that is not in allowedChars. Control
     * characters below 32 are kept.
     */
    private fun sanitizeInfoText(text: String): String {
        // Truncate at the first character above '~' that is not in the allowed set
        val allowedChars = ""
        var cleanLength = text.length
        for (i in text.indices) {
            val c = text[i]
            if (c.code > 126 && c !in allowedChars) {
                cleanLength = i
                break
            }
        }
        return text.substring(0, cleanLength).trimEnd(*charArrayOf())
    }

    // Shift-decodes 6 chars + 1 SSID byte into a callsign string
    private fun decodeCallsign(bytes: ByteArray, offset: Int): String? {
        // Seven bytes are needed: six shifted characters plus the SSID byte.
        if (offset + 7 > bytes.size) return null
        val sb = StringBuilder()
        var spaceSeen = false
        for (i in 0 until 6) {
            val b = bytes[offset + i].toInt() and 0xFF
            // AX.25 stores each character shifted left one bit, so 0x82 decodes to 'A'. A zero
            // byte cannot come from an encoded character.
            if (b == 0) return null // Invalid/stray AX.25 null byte in callsign
            val char = (b ushr 1).toChar()
            if (char == ' ') {
                spaceSeen = true
            } else {
                // Spaces may only pad the end, so "AB CD" is rejected, while "AB" followed by four
                // spaces is accepted.
                if (spaceSeen) return null // Pad spaces must be strictly at the end of callsign
                if (char !in 'A'..'Z' && char !in '0'..'9') {
                    return null
                }
                sb.append(char)
            }
        }
        val cleanCall = sb.toString().trim()
        // Only 2 to 6 uppercase letters or digits pass; together with the leading-'0' rule, this
        // check rejects most random bytes.
        if (cleanCall.length < 2 || cleanCall.length > 6) return null
        // Reject callsigns starting with '0'
        if (cleanCall.startsWith('0')) return null

        val ssidByte = bytes[offset + 6].toInt() and 0xFF
        // The SSID sits in bits 1 to 4. For example, 0x72 shifted right gives 0x39, and masking
        // leaves 9, so the result is "CALL-9"; SSID 0 adds no suffix.
        val ssid = (ssidByte ushr 1) and 0x0F
        return if (ssid > 0) "$cleanCall-$ssid" else cleanCall
    }

    // ---------------------------------------------------------
    // KISS ENCODING (TX TO BLE)
    // ---------------------------------------------------------

    @SuppressLint("MissingPermission")
    fun sendAprsPacket(
        callsign: String,
        digipath: String = "WIDE1-1,WIDE2-1",
        destCallsign: String = "",
        payload: String
    ): Boolean {
        // false is returned while not fully connected, including during CONNECTING, when
        // bluetoothGatt exists but txCharacteristic is still null.
        val gatt = bluetoothGatt ?: return false
        val targetChar = txCharacteristic ?: return false

        try {
            // 1. Construct AX.25 frame
            val ax25Frame = buildAx25Frame(callsign, destCallsign, digipath, payload)

            // 2. Escape and wrap in KISS formatting
            val kissOutput = ByteArrayOutputStream()
            // The frame on the wire is FEND, 00 (data, port 0), the escaped AX.25 bytes, then
            // FEND.
            kissOutput.write(FEND.toInt()) // START FEND
            kissOutput.write(KISS_DATA_CMD.toInt()) // Cmd 0 (Data frame, Port 0)

            for (b in ax25Frame) {
                when (b) {
                    FEND -> {
                        kissOutput.write(FESC.toInt())
                        kissOutput.write(TFEND.toInt())
                    }
                    FESC -> {
                        kissOutput.write(FESC.toInt())
                        kissOutput.write(TFESC.toInt())
                    }
                    else -> kissOutput.write(b.toInt())
                }
            }
            kissOutput.write(FEND.toInt()) // END FEND

            val kissBytes = kissOutput.toByteArray()

            // 3. Fragment KISS packet to fit within negotiated MTU limits
            // Standard MTU payload size = negotiatedMtu - 3 (ATT Header Size)
            val fragmentSize = (negotiatedMtu - 3).coerceIn(20, 500)
            // The fragment size is MTU minus the 3-byte ATT header, clamped to 20..500: MTU 23
            // gives 20, 185 gives 182, and 512 gives 500.
            var offset = 0
            while (offset < kissBytes.size) {
                val end = (offset + fragmentSize).coerceAtMost(kissBytes.size)
                val fragment = kissBytes.copyOfRange(offset, end)

                // A rejected fragment aborts the rest, and the fragments already written stay
                // sent; the catch below turns this into a false return.
                if (!writeCharacteristicData(gatt, targetChar, fragment)) {
                    throw IOException("BLE write of bytes $offset..$end not accepted")
                }

                offset = end
                // Short pause between fragment writes
                if (offset < kissBytes.size) {
                    // This call blocks its caller through these sleeps and up to 5 s per
                    // acknowledged fragment, so it should not run on the main thread.
                    Thread.sleep(15)
                }
            }

            // The counter goes up only after every fragment was accepted.
            _packetsTx.value += 1
            Log.d(TAG, "Sent APRS KISS packet via BLE: $callsign->$destCallsign:$payload")
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Error sending KISS packet: ${e.message}", e)
            return false
        }
    }

    @SuppressLint("MissingPermission")
    private fun writeCharacteristicData(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        data: ByteArray
    ): Boolean {
        // Write-without-response is used whenever the characteristic supports it; then no
        // onCharacteristicWrite status is awaited.
        val writeType = if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        } else {
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        }

        // Old statuses are cleared so the poll below sees the status of this write.
        writeResults.clear()
        val accepted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and later the call returns a status code, and anything other than SUCCESS
            // counts as rejected. Older versions return a boolean directly.
            gatt.writeCharacteristic(characteristic, data, writeType) == BluetoothStatusCodes.SUCCESS
        } else {
            @Suppress("DEPRECATION")
            characteristic.value = data
            @Suppress("DEPRECATION")
            characteristic.writeType = writeType
            @Suppress("DEPRECATION")
            gatt.writeCharacteristic(characteristic)
        }
        // The radio must confirm an acknowledged write before GATT takes the next one.
        return accepted && (writeType == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE ||
            writeResults.poll(5, TimeUnit.SECONDS) == BluetoothGatt.GATT_SUCCESS)
    }

    // Encode AX.25 UI Frame
    @Throws(IOException::class)
    internal fun buildAx25Frame(
        sourceCallsign: String,
        destCallsign: String,
        digipath: String,
        payload: String
    ): ByteArray {
        val out = ByteArrayOutputStream()
        // "WIDE1-1, WIDE2-1" becomes [WIDE1-1, WIDE2-1]. A blank path gives no digipeater
        // addresses, so the source address ends the address field.
        val path = if (digipath.isBlank()) emptyList<String>() else digipath.split(",").map { it.trim() }.filter { it.isNotEmpty() }

        // Encode addresses
        encodeCallsign(destCallsign, false, out)

        val hasDigipeaters = path.isNotEmpty()
        // The extension bit goes on the source only when no digipeaters follow; otherwise it goes
        // on the last path entry.
        encodeCallsign(sourceCallsign, !hasDigipeaters, out)

        for (i in path.indices) {
            val isLast = (i == path.size - 1)
            encodeCallsign(path[i], isLast, out)
        }

        // Append Control and PID fields
        out.write(0x03) // Control (UI Frame)
        // The frame layout is destination, source, digipeaters (7 bytes each), 0x03, 0xF0, then
        // the info bytes; no FCS is added.
        out.write(0xF0) // PID (No Layer 3)

        // Append Payload Info Field
        val infoBytes = payload.toByteArray(Charsets.ISO_8859_1)
        // Characters outside ISO-8859-1 become '?' during encoding, so the frame length always
        // equals the payload length in chars.
        out.write(infoBytes)

        return out.toByteArray()
    }

    /**
     * One 7-byte address is written: six shifted characters, then the SSID byte.
     */
    private fun encodeCallsign(callsignWithSsid: String, isLast: Boolean, out: ByteArrayOutputStream) {
        var call = callsignWithSsid
        var ssid = 0
        var hasHBit = false

        // A trailing '*' sets the has-been-repeated H-bit, mirroring the notation that
        // decodeAllAx25Frames produces.
        if (call.endsWith("*")) {
            hasHBit = true
            call = call.removeSuffix("*")
        }

        // "wide1-1" becomes WIDE1 with SSID 1. A non-numeric SSID becomes 0, and values above 15
        // keep only their low four bits, so 17 becomes 1.
        val parts = call.uppercase(Locale.US).trim().split("-")
        call = parts[0]
        if (parts.size > 1) {
            ssid = parts[1].toIntOrNull() ?: 0
        }

        // Write 6 chars shifted by 1
        for (i in 0 until 6) {
            // Calls longer than six characters are cut off, and shorter ones are padded with
            // spaces.
            val char = if (i < call.length) call[i] else ' '
            // 'A' (0x41) is written as 0x82, the inverse of the shift in decodeCallsign.
            val shifted = (char.code shl 1) and 0xFE
            out.write(shifted)
        }

        // Write SSID byte
        // Bit 7: H-bit
        // Bits 6-5: 11 (standard reserved bits)
        // Bits 4-1: SSID
        // Bit 0: Extension bit (1 if it is the end of the addressing field)
        var ssidByte = 0x60 or ((ssid and 0x0F) shl 1)
        // For SSID 1 on the last address the byte is 0x60 | 0x02 | 0x01 = 0x63.
        if (isLast) ssidByte = ssidByte or 0x01
        if (hasHBit) ssidByte = ssidByte or 0x80

        out.write(ssidByte)
    }
}
