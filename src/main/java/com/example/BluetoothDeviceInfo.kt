package com.example

// Name and address of a Bluetooth device.
data class BluetoothDeviceInfo(
    val name: String,
    val address: String
)
