/*
 * Runs AprsBackgroundService over both KISS links, a TCP TNC served from a local ServerSocket and
 * a BLE modem made of Robolectric shadows. Each test starts the service through startTransmitter,
 * feeds in the station frame built by ax25Frame and wrapped by kissWrap, and then reads our beacon
 * back with kissToTnc2. ShadowSlowRadioGatt accepts only one BLE write at a time, so the beacon
 * passes only if the app waits for each write to be confirmed. tearDown stops the service after
 * every test.
 */
package com.example

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import com.example.TestSupport.app
import com.example.TestSupport.waitFor
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothDevice

/** A radio that keeps the default MTU and confirms each acknowledged write a moment later, refusing writes until then. */
@Implements(BluetoothGatt::class)
class ShadowSlowRadioGatt : ShadowBluetoothGatt() {
    /**
     * The real BluetoothGatt, which is passed back in the write confirmation.
     */
    @RealObject private lateinit var gatt: BluetoothGatt
    /**
     * Collects the bytes of every accepted write. It is locked because the test thread reads it
     * while writes keep arriving.
     */
    val written = java.io.ByteArrayOutputStream()
    /**
     * Set by a write and cleared on a separate thread, so it is volatile.
     */
    @Volatile private var pending = false

    @Implementation override fun requestMtu(mtu: Int) = true

    /**
     * A write made while the previous one is still unconfirmed is refused as busy and is not
     * recorded.
     */
    @Implementation override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, value: ByteArray, writeType: Int): Int {
        if (pending) return BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY
        pending = true
        synchronized(written) { written.write(value) }
        Thread {
            Thread.sleep(50)
            // pending is cleared before the callback, so a write the app makes from inside
            // onCharacteristicWrite is accepted.
            pending = false
            gattCallback.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS)
        }.start()
        return BluetoothStatusCodes.SUCCESS
    }
}

@RunWith(RobolectricTestRunner::class)
class KissLinksTest {
    /**
     * The incoming station, SP7RF-5 via WIDE1-1, is shared by both tests.
     */
    private val position = ax25Frame("APRS", "SP7RF-5", listOf("WIDE1-1"), "!5220.00N/02110.00E>Mobile")

    @After fun tearDown() = AprsManager.stopService()

    /**
     * Starts from fresh settings with N0CALL-9 and comment "kiss", then applies the test's link
     * settings. The fix at 52.2, 21.0 becomes 5212.00N/02100.00E in the beacon.
     */
    private fun startTransmitter(configure: SettingsManager.() -> Unit) {
        TestSupport.freshSettings().apply { callsign = "N0CALL"; ssid = 9; comment = "kiss"; configure() }
        TestSupport.simulateFix(52.2, 21.0)
        Robolectric.buildService(AprsBackgroundService::class.java).create().startCommand(0, 1)
    }

    @Test fun kissTcpTncReceivesFramesAndCarriesOurBeacon() {
        // Port 0 lets the OS choose a free port, which the settings then point to.
        ServerSocket(0).use { tnc ->
            startTransmitter {
                connectionType = AprsManager.CONNECTION_KISS_IP; kissIpHost = "127.0.0.1"; kissIpPort = tnc.localPort
            }
            // Makes accept fail after 10 s instead of hanging when the service never connects.
            tnc.soTimeout = 10_000
            val client = tnc.accept()
            client.getOutputStream().write(kissWrap(position))
            waitFor("station from the TNC") { AprsManager.activeStations.value.any { it.callsign == "SP7RF-5" } }
            assertTrue(AprsManager.activeStations.value.first { it.callsign == "SP7RF-5" }.isRf)

            val buf = ByteArray(512)
            val n = client.getInputStream().read(buf)
            assertEquals("N0CALL-9>AP3VSS,WIDE1-1,WIDE2-1:=5212.00N/02100.00E>kiss", kissToTnc2(buf.copyOf(n)))
            waitFor("connected") { AprsManager.isConnected.value }
            AprsManager.stopService()
            // A read of -1 means end of stream, so stopping the service must close the socket.
            assertEquals("TNC sees the link closed", -1, client.getInputStream().read())
        }
    }

    @Config(shadows = [ShadowSlowRadioGatt::class])
    @Test fun bleModemIsScannedConnectedAndCarriesKissFrames() {
        val address = "00:11:22:33:44:55"
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // The adapter must be enabled before the scanner returns the injected result.
        shadowOf(adapter).setEnabled(true)
        AprsManager.init(app)
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName("TNC KISS")
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null as ScanRecord?, -50, 0L))
        BleKissManager.startScan(app)
        waitFor("scan result listed") { BleKissManager.discoveredDevices.value.any { it.address == address } }
        assertTrue(BleKissManager.discoveredDevices.value.first { it.address == address }.isKnownRadio)
        BleKissManager.stopScan()

        // The radio's modem: a serial service with a write and a notify characteristic
        val service = BluetoothGattService(java.util.UUID.fromString("0000abcd-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        // The characteristics get random UUIDs, so the app must find its write and notify channels
        // without relying on fixed characteristic UUIDs.
        val write = BluetoothGattCharacteristic(java.util.UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
        val notify = BluetoothGattCharacteristic(java.util.UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
        // The client configuration descriptor lets the app turn on notifications.
        notify.addDescriptor(BluetoothGattDescriptor(BleKissManager.CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(write); service.addCharacteristic(notify)

        startTransmitter { connectionType = AprsManager.CONNECTION_BLE; bleDeviceAddress = address }
        // The service's connection is the most recently opened GATT on the device.
        val gatt = shadowOf(device).bluetoothGatts.last()
        val radio = org.robolectric.shadow.api.Shadow.extract<ShadowSlowRadioGatt>(gatt)
        // The service is added before the connection is reported, so discovery finds it.
        radio.addDiscoverableService(service)
        radio.notifyConnection(address)
        waitFor("GATT configured") { AprsManager.isConnected.value }

        // Delivers a KISS frame as a notification, as if the radio had received it.
        radio.gattCallback.onCharacteristicChanged(gatt, notify, kissWrap(position))
        waitFor("station from BLE") { AprsManager.activeStations.value.any { it.callsign == "SP7RF-5" && it.isRf } }
        // The frame goes out in 20-byte writes, each sent once the radio confirmed the one before
        waitFor("beacon written as a KISS frame") {
            // Until the closing 0xC0 arrives, decoding can run past the end of the buffer and
            // throw, so runCatching treats that case as not ready yet.
            runCatching { kissToTnc2(synchronized(radio.written) { radio.written.toByteArray() }) }.getOrNull() == "N0CALL-9>AP3VSS,WIDE1-1,WIDE2-1:=5212.00N/02100.00E>kiss"
        }
    }
}
