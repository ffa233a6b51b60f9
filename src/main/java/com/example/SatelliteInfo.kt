package com.example

import java.io.Serializable

// GPS Satellite Data Class
data class SatelliteInfo(
    val prn: String,          // PRN (Pseudo-Random Noise) number
    val type: String,         // constellation type
    val azimuth: Float,      // azimuth
    val elevation: Float,    // elevation
    val snr: Float,          // Signal-to-Noise Ratio
    val inUse: Boolean       // whether satellite is used for fix
) : Serializable
