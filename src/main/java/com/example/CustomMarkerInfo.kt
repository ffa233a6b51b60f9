package com.example

import android.graphics.Bitmap

/**
 * Plain class: two instances are equal only if they are identical.
 */
class CustomMarkerInfo(
    // Bitmap used as the marker icon.
    val bitmap: Bitmap,
    // Vertical anchor of the icon as a fraction of its height.
    // 0f = top, 1f = bottom. Values between represent points within the image.
    val anchorV: Float
)
