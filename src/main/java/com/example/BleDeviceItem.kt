/*
 * Immutable device entry holding name, address, RSSI and two flags.
 */
package com.example

/**
 * isBonded defaults to false when the caller omits it.
 */
data class BleDeviceItem(val name: String, val address: String, val rssi: Int, val isKnownRadio: Boolean, val isBonded: Boolean = false)
