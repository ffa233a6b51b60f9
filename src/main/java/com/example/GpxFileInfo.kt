package com.example

import java.io.File

// Metadata for a saved GPX file.
data class GpxFileInfo(
    val file: File,
    val name: String,
    val sizeBytes: Long,
    val lastModifiedMs: Long,   // epoch millis
    val pointCount: Int         // number of points in the file
)
