/*
 * Supplies cropped APRS symbol bitmaps, cut from three 24px sprite sheets held in one process-wide
 * object. init first decodes the sheets from bundled assets on the calling thread. Only if that
 * fails does an IO coroutine try copies in filesDir, then download from two base URLs and save the
 * results there. Every successful load swaps all three sheets, clears the icon cache and sets
 * isLoaded inside one synchronized block. getSymbolBitmap maps a table/code pair to a grid tile,
 * adds an overlay glyph or a drawn letter for overlay tables, and caches the result per input
 * string.
 */
package com.example

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlin.io.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

object AprsSymbolManager {
    private const val TAG = "AprsSymbolManager"
    
    // GitHub raw and CDN links for the official APRS symbol sheets
    private const val BASE_GITHUB_URL = "https://raw.githubusercontent.com/hessu/aprs-symbols/master/png/"
    private const val BASE_JSDELIVR_URL = "https://cdn.jsdelivr.net/gh/hessu/aprs-symbols@master/png/"
    
    // Official sheet filenames for 24px icons
    private const val FILE_PRIMARY = "aprs-symbols-24-0.png" // Primary symbol table (/)
    private const val FILE_SECONDARY = "aprs-symbols-24-1.png" // Secondary symbol table (\)
    private const val FILE_OVERLAY = "aprs-symbols-24-2.png" // Overlay glyphs sheet

    // Layout Configuration: The sprites sheets are arranged in a 16x6 grid of ASCII indices 33-126

    private var primarySheet: Bitmap? = null
    private var secondarySheet: Bitmap? = null
    private var overlaySheet: Bitmap? = null
    
    /**
     * Becomes true on the first successful load from any source and is never set back to false, so
     * collectors of isLoaded learn when symbols can be drawn.
     */
    private val _isLoaded = MutableStateFlow(false)
    val isLoaded: StateFlow<Boolean> = _isLoaded

    // Cached Bitmaps for raw symbols pairs
    private val iconCache = mutableMapOf<String, Bitmap>()
    
    /**
     * Set by init; getSymbolBitmap uses it to retry the asset load, so it stays null until init
     * has run.
     */
    private var appContext: Context? = null

    // Loads symbol sheets from assets, then checks local storage or the network in the background
    fun init(context: Context) {
        val appCtx = context.applicationContext ?: context
        appContext = appCtx
        
        // Returns early only when both required sheets are present; the overlay sheet is optional
        // and is not checked here.
        if (_isLoaded.value && primarySheet != null && secondarySheet != null) {
            return
        }

        // Try to load from assets immediately (synchronously)
        loadFromAssets(appCtx)

        // Kick off background task to check local files or download/update sheets
        CoroutineScope(Dispatchers.IO).launch {
            // Checked again inside the coroutine: when the synchronous asset load above succeeded,
            // no storage or network work is done.
            if (!_isLoaded.value || primarySheet == null || secondarySheet == null) {
                loadFromStorageOrNetwork(appCtx)
            }
        }
    }

    private fun loadFromAssets(context: Context): Boolean {
        return try {
            val p = decodeAsset(context, FILE_PRIMARY)
            val s = decodeAsset(context, FILE_SECONDARY)
            val o = decodeAsset(context, FILE_OVERLAY)
            // Only the primary and secondary sheets are required; a missing overlay leaves
            // overlaySheet null, and getSymbolBitmap then draws overlay letters itself.
            if (p != null && s != null) {
                synchronized(this) {
                    primarySheet = p
                    secondarySheet = s
                    overlaySheet = o
                    // Clearing the cache drops crops cut from earlier sheets, so later lookups are
                    // cut from the new ones.
                    iconCache.clear()
                    _isLoaded.value = true
                }
                Log.i(TAG, "Successfully loaded official 24px APRS symbols from assets.")
                true
            } else {
                false
            }
        } catch (e: Exception) {
            Log.w(TAG, "Could not load symbol sheets from assets: ${e.message}")
            false
        }
    }

    /**
     * Returns null instead of throwing for a missing or undecodable asset; inScaled is off so
     * density scaling does not change the sheet's pixel size, which the grid arithmetic relies on.
     */
    private fun decodeAsset(context: Context, filename: String): Bitmap? {
        return try {
            context.assets.open(filename).use { stream ->
                val options = BitmapFactory.Options().apply { inScaled = false }
                BitmapFactory.decodeStream(stream, null, options)
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun loadFromStorageOrNetwork(context: Context) {
        val pFile = File(context.filesDir, FILE_PRIMARY)
        val sFile = File(context.filesDir, FILE_SECONDARY)
        val oFile = File(context.filesDir, FILE_OVERLAY)

        // 1. Try local downloaded files
        if (pFile.exists() && sFile.exists()) {
            val p = decodeFile(pFile)
            val s = decodeFile(sFile)
            val o = if (oFile.exists()) decodeFile(oFile) else null
            if (p != null && s != null) {
                synchronized(this) {
                    primarySheet = p
                    secondarySheet = s
                    overlaySheet = o
                    iconCache.clear()
                    _isLoaded.value = true
                }
                Log.i(TAG, "Successfully loaded official 24px APRS symbols from local storage.")
                return
            }
        }

        // 2. Try to download from GitHub / CDN
        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()

        // Bases are tried in order; an exception or a null required sheet moves on to the next,
        // and if all fail the sheets stay unset and isLoaded stays false.
        val bases = listOf(BASE_GITHUB_URL, BASE_JSDELIVR_URL)
        for (base in bases) {
            try {
                Log.d(TAG, "Attempting to download APRS symbols from: $base")
                val p = downloadAndSave(client, base + FILE_PRIMARY, pFile)
                val s = downloadAndSave(client, base + FILE_SECONDARY, sFile)
                // A non-success response for the overlay only yields null, but an exception here
                // still abandons this base.
                val o = downloadAndSave(client, base + FILE_OVERLAY, oFile)
                
                if (p != null && s != null) {
                    synchronized(this) {
                        primarySheet = p
                        secondarySheet = s
                        overlaySheet = o
                        iconCache.clear()
                        _isLoaded.value = true
                    }
                    Log.i(TAG, "Successfully downloaded official APRS symbols from $base")
                    return
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error downloading from $base: ${e.message}")
            }
        }
    }

    private fun decodeFile(file: File): Bitmap? {
        return try {
            val options = BitmapFactory.Options().apply { inScaled = false }
            BitmapFactory.decodeFile(file.absolutePath, options)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Writes the raw response bytes into filesDir before decoding, so later runs find them in the
     * local-storage step; returns null on a non-success status or missing body, while network and
     * IO exceptions propagate to the caller's loop.
     */
    private fun downloadAndSave(client: OkHttpClient, url: String, targetFile: File): Bitmap? {
        val request = Request.Builder().url(url).build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            val bytes = response.body?.bytes() ?: return null
            FileOutputStream(targetFile).use { fos ->
                fos.write(bytes)
            }
            return decodeFile(targetFile)
        }
    }

    /**
     * Fetches the cropped (dynamically sized) bitmap for the provided APRS symbol pair string.
     *
     * APRS symbol pair: First char is table character ('/' or '\'), second char is ASCII index (from '!' to '~').
     */
    fun getSymbolBitmap(symbol: String): Bitmap? {
        val ctx = appContext
        
        // Ensure assets are attempted one more time if they were not read at init
        if (primarySheet == null && ctx != null) {
            // Runs the synchronous asset load again on every call for as long as no primary sheet
            // is present.
            loadFromAssets(ctx)
        }

        // Returns null until a primary sheet exists; when the secondary sheet is missing,
        // non-primary tables are cut from the primary sheet.
        val pSheet = synchronized(this) { primarySheet } ?: return null
        val sSheet = synchronized(this) { secondarySheet } ?: pSheet

        // Check if already cached
        synchronized(this) {
            // The cache key is the exact input string, so inputs longer than two characters get
            // their own entries.
            iconCache[symbol]?.let { return it }
        }

        return try {
            val tableChar = if (symbol.length >= 2) symbol[0] else '/'
            // A one-character input is treated as a code in the primary table; an empty one
            // becomes 32, which the range check rejects.
            val rawSymbolCode = if (symbol.length >= 2) symbol[1].code else if (symbol.isNotEmpty()) symbol[0].code else 32

            // Symbol codes outside the printable ASCII range 33-126 are rejected
            val asciiCode = if (rawSymbolCode in 33..126) rawSymbolCode else throw IllegalArgumentException("Invalid ASCII symbol code: $rawSymbolCode")

            val isPrimary = tableChar == '/'
            val activeSheet = if (isPrimary) pSheet else sSheet

            // Get sheet offsets
            // 16 columns, 6 rows
            val index = asciiCode - 33 // Index goes from 0 to 93
            val gridCols = 16
            val gridRows = 6

            // Compute dimensions and origins
            val tileW = (activeSheet.width / gridCols).coerceAtLeast(1)
            val tileH = (activeSheet.height / gridRows).coerceAtLeast(1)

            // Example: symbol "/>" gives code 62, index 29, column 13, row 1; on a 384-by-144
            // sheet the tiles are 24 by 24, so the crop starts at (312, 24).
            val col = index % gridCols
            val row = index / gridCols

            // Clamping keeps the crop rectangle inside the sheet, because createBitmap throws for
            // a region past its edges; with the index at most 93, the row is at most 5.
            val px = (col * tileW).coerceIn(0, (activeSheet.width - tileW).coerceAtLeast(0))
            val py = (row * tileH).coerceIn(0, (activeSheet.height - tileH).coerceAtLeast(0))

            // Crop primary/secondary base symbol
            val baseCrop = Bitmap.createBitmap(activeSheet, px, py, tileW, tileH)

            // Does this symbol table character support an overlay?
            val supportOverlay = !isPrimary && tableChar != '\\' && tableChar.code in 33..126

            // Any table character other than '/' and '\\' is an overlay, and its base tile comes
            // from the secondary sheet; e.g. "A#" cuts tile '#' and overlays 'A', whose overlay
            // index 32 gives column 0, row 2.
            val finalBitmap = if (!supportOverlay) {
                baseCrop
            } else {
                // Resolve overlay ascii index (0..95)
                val overlayIndex = tableChar.code - 33
                
                val oSheet = overlaySheet
                if (oSheet != null && overlayIndex in 0..95) {
                    val oTileW = (oSheet.width / gridCols).coerceAtLeast(1)
                    val oTileH = (oSheet.height / gridRows).coerceAtLeast(1)
                    
                    val oCol = overlayIndex % gridCols
                    val oRow = overlayIndex / gridCols
                    
                    val ox = (oCol * oTileW).coerceIn(0, (oSheet.width - oTileW).coerceAtLeast(0))
                    val oy = (oRow * oTileH).coerceIn(0, (oSheet.height - oTileH).coerceAtLeast(0))
                    
                    val overlayCrop = Bitmap.createBitmap(oSheet, ox, oy, oTileW, oTileH)
                    
                    // Merge base tile crop and overlay tile crop
                    val mergedBitmap = baseCrop.copy(Bitmap.Config.ARGB_8888, true)
                    // Canvas needs a mutable bitmap, hence the mutable ARGB_8888 copy; the overlay
                    // tile is drawn at the origin without scaling, so it lines up only when both
                    // sheets share a tile size.
                    val canvas = Canvas(mergedBitmap)
                    canvas.drawBitmap(overlayCrop, 0f, 0f, null)
                    mergedBitmap
                } else {
                    // Fallback to drawing the overlay letter programmatic
                    val mergedBitmap = baseCrop.copy(Bitmap.Config.ARGB_8888, true)
                    val canvas = Canvas(mergedBitmap)
                    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = Color.WHITE
                        // The text height is 45% of the tile, e.g. 10.8 px for a 24 px tile.
                        textSize = (tileH * 0.45f)
                        typeface = Typeface.DEFAULT_BOLD
                        textAlign = Paint.Align.CENTER
                        // Shadow to make text readable
                        setShadowLayer(2f, 1f, 1f, Color.BLACK)
                    }
                    val xPos = tileW / 2f
                    // ascent is negative, so subtracting half of ascent plus descent lowers the
                    // baseline until the glyph's vertical middle sits on the tile centre.
                    val yPos = tileH / 2f - (paint.descent() + paint.ascent()) / 2f
                    canvas.drawText(tableChar.toString(), xPos, yPos, paint)
                    mergedBitmap
                }
            }

            // Save in cache
            synchronized(this) {
                iconCache[symbol] = finalBitmap
            }

            finalBitmap
        } catch (e: Exception) {
            // Invalid codes and crop failures are logged and return null; nothing is cached for
            // them, so each such call repeats the work.
            Log.e(TAG, "Error cropping symbol '$symbol': ${e.message}")
            null
        }
    }
}
