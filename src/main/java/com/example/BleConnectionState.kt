package com.example

/**
 * Stan połączenia Bluetooth BLE
 */
enum class BleConnectionState {
    /**
     * Reordering constants changes their ordinals and the values() order.
     */
    DISCONNECTED,
    SCANNING,
    CONNECTING,
    CONNECTED,
    ERROR
}
