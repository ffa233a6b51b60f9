/*
 * Holds one tracker profile's settings: identity, map symbol, beacon comment and timing (interval,
 * distance or the sb-prefixed speed and turn values), filter range, and connection details for
 * APRS-IS, BLE, AFSK audio and KISS over IP.
 */
package com.example

/**
 * Only id is a val. Every other field is a var with a default, so id and name alone build a
 * profile. Equality and hash cover all fields, so editing any var changes both.
 */
data class AprsProfile(
    val id: Int,
    var name: String,
    var ssid: Int = 0,
    var iconTable: String = "/",
    var iconSymbol: String = ">", // car
    var useCustomSymbol: Boolean = false,
    var customSymbol: String = "/v",
    var comment: String = "Active APRS Tracker",
    var beaconMode: String = "STAŁY INTERWAŁ",
    var updateInterval: Int = 60,
    var beaconDistance: Float = 5.0f,
    var sbLowSpeed: Int = 8,
    var sbHighSpeed: Int = 100,
    var sbSlowRate: Int = 1800,
    var sbFastRate: Int = 120,
    var sbMinTurnAngle: Int = 28,
    var sbTurnSlope: Int = 260,
    var sbMinTurnTime: Int = 60,
    var filterRange: Int = 50,
    var sendSpeedCourse: Boolean = false,
    var sendAltitude: Boolean = false,
    var connectionType: String = "INTERNET (APRS-IS)",
    var bleDeviceAddress: String = "",
    var bleDeviceName: String = "",
    var bleDigiPath: String = "WIDE1-1,WIDE2-1",
    var afskTxDelayMs: Int = 250,
    var afskAudioRouting: String = "AUTO",
    var afskDigiPath: String = "WIDE1-1,WIDE2-1",
    var kissIpHost: String = "192.168.1.100",
    var kissIpPort: Int = 8001,
    var kissIpDigiPath: String = "WIDE1-1,WIDE2-1"
)
