/*
 * Builds the Jetpack Compose screens of an APRS tracker: a beacon status page, a sortable list of
 * heard stations with a details dialog, an osmdroid map with station markers, a message composer
 * with history, and a combined settings and event-log page. Each public screen draws the data and
 * callbacks its caller passes in, and the small private helpers near the top give every screen the
 * same monospace styling and test tags. Persistent values are read from SettingsManager into
 * remembered state. After writing back, a screen bumps a counter (favoritesVersion,
 * profilesVersion or reloadKey) so those values are read again. Live radio, audio, KISS and
 * Traccar status is read through collectAsState on the managers' flows, so those parts recompose
 * whenever the flows emit.
 */
package com.example

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.MutedGray
import com.example.ui.theme.NeonCyan
import com.example.ui.theme.NeonGreen
import com.example.ui.theme.TacticalRed
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.util.TypedValue
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.viewinterop.AndroidView
import com.example.ui.theme.CarbonBlack
import com.example.ui.theme.CarbonDark
import com.example.ui.theme.CarbonGray
import com.example.ui.theme.NeonGreenDim
import com.example.ui.theme.Orange
import com.example.ui.theme.TacticalAmber
import com.example.ui.theme.White
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

private val placeholderLambda1: @Composable () -> Unit = { }

/**
 * Labels with a RowScope receiver fit the content slot of Button, TextButton and OutlinedButton,
 * and the plain ones fit label, placeholder and icon slots. Because they are top-level values,
 * each is one instance that is passed again on every recomposition.
 */
private val okButtonLabel: @Composable RowScope.() -> Unit = { Text("OK", color = NeonCyan, fontFamily = FontFamily.Monospace) }

private val disconnectButtonLabel: @Composable RowScope.() -> Unit = { Text("ROZŁĄCZ", fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, fontSize = 12.sp) }

private val noDevicesHint: @Composable () -> Unit = { Text("Brak urządzeń w pobliżu. Uruchom 'SKANUJ BLE'.", color = MutedGray, fontSize = 11.sp, fontFamily = FontFamily.Monospace) }

/**
 * Used by BleSection as the bordered badge on scanned devices whose isKnownRadio flag is set.
 */
private val radioModelTitle: @Composable () -> Unit = { Text("VR-N76/BENSHI", color = NeonGreen, fontSize = 8.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp)) }

/**
 * Used by BleSection as the grey bordered badge on scanned devices reported as bonded.
 */
private val pairedLabel: @Composable () -> Unit = { Text("SPAROWANE", color = MutedGray, fontSize = 8.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp)) }

private val macAddressHint: @Composable () -> Unit = { Text("Adres MAC radia BLE (np. VGC VR-N76)", fontSize = 11.sp, fontFamily = FontFamily.Monospace) }

private val deviceNameLabel: @Composable () -> Unit = { Text("Nazwa urządzenia BLE", fontSize = 11.sp, fontFamily = FontFamily.Monospace) }

private val bleDigipathLabel: @Composable () -> Unit = { Text("Ścieżka APRS RF (Digipath)", fontSize = 11.sp, fontFamily = FontFamily.Monospace) }

private val placeholderLambda2: @Composable () -> Unit = { }

private val placeholderLambda3: @Composable () -> Unit = { }

/**
 * This has the same text and style as bleDigipathLabel, but it is a separate instance, so editing one
 * does not change the other.
 */
private val afskDigipathLabel: @Composable () -> Unit = { Text("Ścieżka APRS RF (Digipath)", fontSize = 11.sp, fontFamily = FontFamily.Monospace) }

/**
 * These two labels sit on the AFSK test buttons that call AudioAfskManager.playTestTone with
 * "MARK" and "SPACE".
 */
private val tone1200Label: @Composable RowScope.() -> Unit = { Text("1200 Hz", fontFamily = FontFamily.Monospace, fontSize = 10.sp) }

private val tone2200Label: @Composable RowScope.() -> Unit = { Text("2200 Hz", fontFamily = FontFamily.Monospace, fontSize = 10.sp) }

private val preambleLabel: @Composable RowScope.() -> Unit = { Text("Preambuła", fontFamily = FontFamily.Monospace, fontSize = 10.sp) }

private val testFrameLabel: @Composable RowScope.() -> Unit = { Text("Ramka test", fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, fontSize = 10.sp) }

private val placeholderLambda4: @Composable () -> Unit = { }

private val portLabel: @Composable () -> Unit = { Text("Port", fontSize = 11.sp, fontFamily = FontFamily.Monospace) }

/**
 * Content for the TX delay stepper buttons, which move the delay by 10 ms inside the 10..1000
 * range.
 */
private val decrementLabel: @Composable () -> Unit = { Text("-", color = NeonCyan, fontWeight = FontWeight.Bold, fontSize = 20.sp) }

private val incrementLabel: @Composable () -> Unit = { Text("+", color = NeonCyan, fontWeight = FontWeight.Bold, fontSize = 20.sp) }

/**
 * Icons for the log-file share and delete buttons at the bottom of the settings page.
 */
private val shareIcon: @Composable () -> Unit = { Icon(Icons.Default.Share, "Udostępnij plik", Modifier.size(18.dp), tint = NeonCyan) }

private val deleteIcon: @Composable () -> Unit = { Icon(Icons.Default.Delete, "Skasuj plik", Modifier.size(18.dp), tint = TacticalRed) }

/**
 * Shown only while the Traccar URL field is empty. It is a hint and is never written into
 * traccarUrl or the settings.
 */
private val serverUrlPlaceholder: @Composable () -> Unit = { Text("http://demo.traccar.org:5055", color = MutedGray, fontFamily = FontFamily.Monospace, fontSize = 11.sp) }

/**
 * Labels for the Traccar distance stepper, which steps by 10 m and never goes below 5.
 */
private val distanceMinus10Label: @Composable () -> Unit = { Text("-10", color = NeonCyan, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, fontSize = 11.sp) }

private val metersUnitLabel: @Composable () -> Unit = { Text("m", color = MutedGray, fontFamily = FontFamily.Monospace, fontSize = 12.sp) }

private val distancePlus10Label: @Composable () -> Unit = { Text("+10", color = NeonCyan, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, fontSize = 11.sp) }

/**
 * This has the same text and style as distanceMinus10Label. The second copy lets each stepper row change
 * its styling on its own.
 */
private val intervalMinus10Label: @Composable () -> Unit = { Text("-10", color = NeonCyan, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, fontSize = 11.sp) }

private val secondsUnitLabel: @Composable () -> Unit = { Text("s", color = MutedGray, fontFamily = FontFamily.Monospace, fontSize = 12.sp) }

private val intervalPlus10Label: @Composable () -> Unit = { Text("+10", color = NeonCyan, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, fontSize = 11.sp) }

/**
 * The 18 dp menu icon used on each station row; moreIconDefaultSize below is the same icon at the
 * IconButton's default size, used on the map's station panel.
 */
private val moreIcon: @Composable () -> Unit = { Icon(Icons.Default.MoreVert, "Menu stacji", Modifier.size(18.dp), tint = MutedGray) }

private val moreIconDefaultSize: @Composable () -> Unit = { Icon(Icons.Default.MoreVert, "Menu stacji", tint = MutedGray) }

/**
 * Content of the button that puts the AFSK TX delay back to 250 ms.
 */
private val resetButtonLabel: @Composable RowScope.() -> Unit = { Text("RESET", fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, fontSize = 13.sp) }

// ---------------------------------------------------------
// SHARED STYLE
// ---------------------------------------------------------

private val Mono = FontFamily.Monospace

/**
 * Green bold heading placed between sections. Any modifier passed in gets the 14 dp top and 4 dp
 * bottom padding appended, so callers can add to the spacing but not remove it.
 */
@Composable
private fun SectionHeader(text: String, modifier: Modifier = Modifier) {
    Text(text, color = NeonGreen, fontFamily = Mono, fontWeight = FontWeight.Bold, fontSize = 13.sp, modifier = modifier.padding(top = 14.dp, bottom = 4.dp))
}

@Composable
private fun InfoRow(label: String, value: String, valueColor: Color = White, tag: String? = null) {
    // The label takes all spare width through weight(1f), which pushes the bold value to the right
    // edge.
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text(label, color = MutedGray, fontFamily = Mono, fontSize = 12.sp, modifier = Modifier.weight(1f))
        // A test tag is attached only when tag is given, so rows without one carry no tag at all.
        Text(value, color = valueColor, fontFamily = Mono, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = if (tag != null) Modifier.testTag(tag) else Modifier)
    }
}

/**
 * Wraps a string as the small monospace composable that the label and placeholder slots of
 * TacticalField expect.
 */
private fun textLabel(text: String): @Composable () -> Unit = { Text(text, fontSize = 11.sp, fontFamily = Mono) }

/**
 * Shared colour set for every text field, with a green border, label and cursor when focused and a
 * grey border and muted label otherwise.
 */
@Composable
private fun tacticalFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = NeonGreen, unfocusedBorderColor = CarbonGray, focusedLabelColor = NeonGreen,
    unfocusedLabelColor = MutedGray, cursorColor = NeonGreen, focusedTextColor = White, unfocusedTextColor = White
)

/**
 * Single-line outlined text field used for every input on these screens. numeric only swaps the
 * keyboard to a number pad; it does not filter what is typed, so callers still parse the text
 * themselves. A modifier passed in replaces the fillMaxWidth default, as the passcode field does
 * with weight(1f).
 */
@Composable
private fun TacticalField(
    value: String,
    onValueChange: (String) -> Unit,
    tag: String,
    label: @Composable () -> Unit,
    numeric: Boolean = false,
    placeholder: (@Composable () -> Unit)? = null,
    enabled: Boolean = true,
    modifier: Modifier = Modifier.fillMaxWidth()
) {
    // Vertical padding and the test tag are appended after the caller's modifier, so every field
    // gets them whatever modifier it was given.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.padding(vertical = 2.dp).testTag(tag),
        enabled = enabled,
        label = label,
        placeholder = placeholder,
        singleLine = true,
        textStyle = TextStyle(fontFamily = Mono, fontSize = 14.sp),
        keyboardOptions = if (numeric) KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default,
        colors = tacticalFieldColors()
    )
}

/**
 * A label on the left with its switch on the right. The switch gets the tag, so tests toggle it
 * directly rather than the whole row.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, tag: String, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = White, fontFamily = Mono, fontSize = 12.sp, modifier = Modifier.weight(1f))
        // onChange is handed straight to the switch, so the caller owns the checked state and must
        // write it back for the switch to move.
        Switch(
            checked = checked,
            onCheckedChange = onChange,
            modifier = Modifier.testTag(tag),
            colors = SwitchDefaults.colors(checkedThumbColor = NeonGreen, checkedTrackColor = NeonGreenDim)
        )
    }
}

/**
 * Selectable chip for single-choice rows such as sort order, beacon mode, language and audio
 * routing. Selection is passed in; the chip only reports taps.
 */
@Composable
private fun TacticalChip(text: String, selected: Boolean, tag: String, onClick: () -> Unit) {
    // When selected, the chip turns dim green with a dark label, and when not selected it is dark
    // with a muted label.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(text, fontFamily = Mono, fontSize = 11.sp) },
        modifier = Modifier.testTag(tag),
        colors = FilterChipDefaults.filterChipColors(
            containerColor = CarbonDark, labelColor = MutedGray,
            selectedContainerColor = NeonGreenDim, selectedLabelColor = CarbonBlack
        )
    )
}

/**
 * A full-width row that spaces its chips 6 dp apart and centres them vertically.
 */
@Composable
private fun ChipRow(content: @Composable () -> Unit) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) { content() }
}

/**
 * Turns an age in milliseconds into seconds, minutes, or hours plus minutes. For example, 3 725
 * 000 ms is 3725 s, which prints as "1 h 2 min".
 */
private fun formatAge(ageMs: Long): String {
    // Integer division drops the milliseconds, and the floor at zero means a station whose
    // timestamp lies slightly in the future shows "0 s" instead of a negative age.
    val s = (ageMs / 1000L).coerceAtLeast(0L)
    return when {
        s < 60 -> "$s s"
        // From 60 to 3599 seconds only whole minutes are shown, so 119 s prints as "1 min".
        s < 3600 -> "${s / 60} min"
        else -> "${s / 3600} h ${(s % 3600) / 60} min"
    }
}

/** Distance in metres and initial bearing in degrees 0..360 from [from] to the station. */
private fun distanceAndBearing(from: Location?, station: AprsStation): Pair<Float, Float>? {
    // Without an own position there is no distance, and callers show "--- km" or sort such
    // stations to the end.
    if (from == null) return null
    // Location.distanceBetween fills results[0] with the distance and results[1] with the initial
    // bearing; a two-element array is enough for both.
    val results = FloatArray(2)
    Location.distanceBetween(from.latitude, from.longitude, station.latitude, station.longitude, results)
    // The platform bearing can be negative, and adding 360 before the modulo folds it into 0..360:
    // −90° becomes 270° and 45° stays 45°.
    return results[0] to (results[1] + 360f) % 360f
}

// ---------------------------------------------------------
// BEACON
// ---------------------------------------------------------

@Composable
fun BeaconScreen(
    currentLocation: Location?,
    isRunning: Boolean,
    isConnected: Boolean,
    lastTxSuccess: Boolean?,
    nextBeaconCountdown: Int,
    onToggleTransmission: () -> Unit,
    onManualBeacon: () -> Unit,
    settings: SettingsManager
) {
    // Any language value other than "ENGLISH" counts as Polish here.
    val isEnglish = settings.language == "ENGLISH"
    val connectionType = settings.connectionType
    // Running and connected shows green, running but not yet connected shows amber, and stopped
    // shows red whatever the connection state.
    val (statusText, statusColor) = when {
        // The internet connection is labelled APRS-IS, and any other connection type is printed as
        // its raw value inside the parentheses.
        isRunning && isConnected -> (if (connectionType == AprsManager.CONNECTION_INTERNET) "ONLINE (APRS-IS)".translate(isEnglish) else "ONLINE ($connectionType)") to NeonGreen
        isRunning -> "ŁĄCZENIE...".translate(isEnglish) to TacticalAmber
        else -> "OFFLINE".translate(isEnglish) to TacticalRed
    }
    Column(
        Modifier.fillMaxSize().background(CarbonBlack).verticalScroll(rememberScrollState()).padding(12.dp)
    ) {
        // A blank callsign is shown as a row of dashes so the large heading never collapses to
        // nothing.
        Text(
            settings.callsignWithSsid.ifBlank { "------" },
            color = NeonGreen, fontFamily = Mono, fontWeight = FontWeight.Bold, fontSize = 28.sp,
            modifier = Modifier.testTag("beacon_callsign")
        )
        Text("${"Profil:".translate(isEnglish)} ${settings.activeProfile.name}", color = MutedGray, fontFamily = Mono, fontSize = 12.sp)
        Text(statusText, color = statusColor, fontFamily = Mono, fontWeight = FontWeight.Bold, fontSize = 16.sp, modifier = Modifier.padding(top = 6.dp).testTag("beacon_status"))

        SectionHeader("DANE GEOLOKACYJNE GPS".translate(isEnglish))
        // All position rows, sunrise/sunset included, are hidden until a fix arrives, and a single
        // amber notice stands in their place.
        if (currentLocation == null) {
            Text("Brak pozycji GPS", color = TacticalAmber, fontFamily = Mono, fontSize = 12.sp, modifier = Modifier.testTag("beacon_no_position"))
        } else {
            val lat = currentLocation.latitude
            val lon = currentLocation.longitude
            // Sunrise and sunset are worked out again from the current coordinates on every
            // recomposition, so they follow the device as it moves.
            val (sunrise, sunset) = SunTimes.calculateSunriseSunset(lat, lon)
            InfoRow("Szerokość (Lat)".translate(isEnglish), String.format(Locale.US, "%.5f", lat), tag = "beacon_latitude")
            InfoRow("Długość (Lon)".translate(isEnglish), String.format(Locale.US, "%.5f", lon), tag = "beacon_longitude")
            InfoRow("Wysokość".translate(isEnglish), String.format(Locale.US, "%.0f m", currentLocation.altitude))
            // Location speed is in metres per second, and multiplying by 3.6 gives km/h, so 10 m/s
            // shows as "36.0 km/h".
            InfoRow("Prędkość".translate(isEnglish), String.format(Locale.US, "%.1f km/h", currentLocation.speed * 3.6f))
            InfoRow("Kurs".translate(isEnglish), String.format(Locale.US, "%.0f°", currentLocation.bearing))
            // The grid locator is derived from the same latitude and longitude shown above and is
            // coloured cyan.
            InfoRow("Lokator grid".translate(isEnglish), AprsParser.getMaidenheadLocator(lat, lon), NeonCyan, tag = "beacon_locator")
            InfoRow("WSCHÓD SŁOŃCA".translate(isEnglish), sunrise, TacticalAmber)
            InfoRow("ZACHÓD SŁOŃCA".translate(isEnglish), sunset, Orange)
        }

        SectionHeader("NADAJNIK")
        // The countdown row exists only while transmission is running, because the countdown means
        // nothing when stopped.
        if (isRunning) {
            InfoRow("następna za:".translate(isEnglish), "$nextBeaconCountdown s", NeonCyan, tag = "beacon_countdown")
        }
        // null means nothing has been sent yet, so "---" is shown rather than a success or
        // failure.
        val (txText, txColor) = when (lastTxSuccess) {
            null -> "---" to MutedGray
            true -> "OK" to NeonGreen
            false -> "BŁĄD" to TacticalRed
        }
        InfoRow("Ostatnia transmisja:", txText, txColor, tag = "beacon_last_tx")

        Spacer(Modifier.height(12.dp))
        // One button both starts and stops. It is red with "STOP" while running and dim green with
        // "START" otherwise, and it calls onToggleTransmission either way.
        Button(
            onClick = onToggleTransmission,
            modifier = Modifier.fillMaxWidth().height(56.dp).testTag("beacon_toggle_button"),
            colors = ButtonDefaults.buttonColors(containerColor = if (isRunning) TacticalRed else NeonGreenDim, contentColor = White)
        ) {
            Text(if (isRunning) "STOP" else "START", fontFamily = Mono, fontWeight = FontWeight.Bold, fontSize = 18.sp)
        }
        // A manual beacon can be sent only while transmission is running, because the button is
        // disabled otherwise.
        OutlinedButton(
            onClick = onManualBeacon,
            enabled = isRunning,
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp).testTag("manual_beacon_button")
        ) {
            Text("WYŚLIJ BEACON".translate(isEnglish), fontFamily = Mono, fontWeight = FontWeight.Bold)
        }
    }
}

// ---------------------------------------------------------
// STATIONS
// ---------------------------------------------------------

@Composable
fun StationsScreen(
    activeStations: List<AprsStation>,
    currentLocation: Location?,
    sortBy: String,
    onSortByChange: (String) -> Unit,
    onStationClick: (AprsStation) -> Unit,
    onStationMessage: (String) -> Unit
) {
    // The context is used only to build the SettingsManager that reads and writes favourites.
    val context = LocalContext.current
    // This screen creates its own SettingsManager once and keeps it across recompositions. It is
    // not passed in like on the beacon and map screens.
    val settings = remember { SettingsManager(context) }
    // The language is read at composition time, so a change shows the next time this screen
    // recomposes.
    val isEnglish = settings.language == "ENGLISH"
    var filter by remember { mutableStateOf("") }
    // Favourites live in SharedPreferences, which Compose does not observe: bump this to re-read.
    var favoritesVersion by remember { mutableIntStateOf(0) }
    // The favourites set is rebuilt only when favoritesVersion changes, and rows test membership
    // against it with an upper-cased, trimmed callsign.
    val favorites = remember(favoritesVersion) { settings.favoriteCallsigns.toSet() }
    var detailsStation by remember { mutableStateOf<AprsStation?>(null) }
    // Ages are measured from this single timestamp, taken once per recomposition, so the "x s / x
    // min" texts move only when the screen recomposes.
    val now = System.currentTimeMillis()

    // The query is trimmed, so typing spaces alone shows every station.
    val query = filter.trim()
    // Stations are filtered first, then sorted. The filter matches callsign or comment, ignoring
    // case. DYSTANS sorts nearest first, and with no own position every distance is
    // Float.MAX_VALUE, so the stable sort keeps the incoming order. "ZNAK A-Z" compares callsign
    // strings as they are, and any other sort value, CZAS included, puts the newest timestamp
    // first.
    val shown = activeStations
        .filter { query.isEmpty() || it.callsign.contains(query, ignoreCase = true) || it.comment.contains(query, ignoreCase = true) }
        .let { list ->
            when (sortBy) {
                "DYSTANS" -> list.sortedBy { distanceAndBearing(currentLocation, it)?.first ?: Float.MAX_VALUE }
                "ZNAK A-Z" -> list.sortedBy { it.callsign }
                else -> list.sortedByDescending { it.timestamp }
            }
        }

    Column(Modifier.fillMaxSize().background(CarbonBlack).padding(horizontal = 8.dp)) {
        Text("Sortuj według:".translate(isEnglish), color = MutedGray, fontFamily = Mono, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
        ChipRow {
            TacticalChip("CZAS".translate(isEnglish), sortBy == "CZAS", "sort_time") { onSortByChange("CZAS") }
            TacticalChip("DYSTANS".translate(isEnglish), sortBy == "DYSTANS", "sort_distance") { onSortByChange("DYSTANS") }
            TacticalChip("ZNAK A-Z".translate(isEnglish), sortBy == "ZNAK A-Z", "sort_callsign") { onSortByChange("ZNAK A-Z") }
        }
        // The filter lives only in this screen's remembered state and is not stored in the
        // settings.
        TacticalField(filter, { filter = it }, "station_filter_input", textLabel("Szybkie filtrowanie stacji...".translate(isEnglish)))
        Text("${"Aktywne stacje".translate(isEnglish)}: ${shown.size}", color = MutedGray, fontFamily = Mono, fontSize = 11.sp)

        // Keyed rows would keep the old first row in view; a new sort opens at its top.
        val listState = rememberLazyListState()
        LaunchedEffect(sortBy) { listState.scrollToItem(0) }
        // The list state is the one that the sortBy effect above resets to the first item.
        LazyColumn(Modifier.fillMaxSize().testTag("stations_list"), state = listState) {
            // Rows are keyed by callsign, and LazyColumn needs unique keys, so the list passed in
            // must not hold two stations with the same callsign.
            items(shown, key = { it.callsign }) { station ->
                StationRow(
                    station = station,
                    distance = distanceAndBearing(currentLocation, station),
                    ageText = formatAge(now - station.timestamp),
                    isFavorite = station.callsign.uppercase(Locale.US).trim() in favorites,
                    isEnglish = isEnglish,
                    onClick = { onStationClick(station) },
                    onMessage = { onStationMessage(station.callsign) },
                    onToggleFavorite = {
                        if (settings.isFavorite(station.callsign)) settings.removeFavorite(station.callsign) else settings.addFavorite(station.callsign)
                        favoritesVersion++
                    },
                    onDetails = { detailsStation = station }
                )
            }
        }
    }

    // The details dialog is drawn outside the column while a station is picked from a row menu,
    // and both of its buttons set it back to null.
    detailsStation?.let { station ->
        StationDetailsDialog(station, isEnglish) { detailsStation = null }
    }
}

@Composable
private fun StationRow(
    station: AprsStation,
    distance: Pair<Float, Float>?,
    ageText: String,
    isFavorite: Boolean,
    isEnglish: Boolean,
    onClick: () -> Unit,
    onMessage: () -> Unit,
    onToggleFavorite: () -> Unit,
    onDetails: () -> Unit
) {
    // Each row keeps its own menu state, so opening one row's menu does not affect any other row.
    var menuOpen by remember { mutableStateOf(false) }
    // The first padding makes the gap between rows outside the rounded background and the click
    // area, and the second one insets the content inside them.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp)
            .background(CarbonDark, RoundedCornerShape(6.dp))
            .clickable(onClick = onClick)
            .padding(8.dp)
            .testTag("station_row_${station.callsign}"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(station.callsign, color = NeonGreen, fontFamily = Mono, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                Text(" ${station.symbol}", color = NeonCyan, fontFamily = Mono, fontSize = 12.sp)
                // The star comes from the favourites set passed in, and the RF tag from the
                // station's isRf flag.
                if (isFavorite) Text(" ★", color = TacticalAmber, fontSize = 13.sp)
                if (station.isRf) Text(" RF", color = Orange, fontFamily = Mono, fontSize = 10.sp)
            }
            // Distance is shown in km with one decimal, followed by the bearing rounded to whole
            // degrees. For example, 12 345 m at 270.4° prints "12.3 km  270°".
            val distText = if (distance != null) String.format(Locale.US, "%.1f km  %.0f°", distance.first / 1000f, distance.second) else "--- km"
            Text("$distText  |  $ageText", color = White, fontFamily = Mono, fontSize = 11.sp)
            if (station.comment.isNotBlank()) {
                Text(station.comment, color = MutedGray, fontFamily = Mono, fontSize = 11.sp, maxLines = 2)
            }
        }
        // The Box anchors the dropdown menu to the icon button so the menu opens next to it.
        Box {
            IconButton(onClick = { menuOpen = true }, modifier = Modifier.testTag("station_menu_${station.callsign}")) { moreIcon() }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // Each menu item closes the menu before running its action, so the menu is already
                // dismissed when the message screen or dialog opens.
                DropdownMenuItem(
                    text = { Text("Wyślij wiadomość".translate(isEnglish), fontFamily = Mono) },
                    onClick = { menuOpen = false; onMessage() },
                    modifier = Modifier.testTag("station_menu_message")
                )
                DropdownMenuItem(
                    text = { Text("${"ULUBIONE".translate(isEnglish)}: ${if (isFavorite) "Wyłącz".translate(isEnglish) else "Włącz".translate(isEnglish)}", fontFamily = Mono) },
                    onClick = { menuOpen = false; onToggleFavorite() },
                    modifier = Modifier.testTag("station_menu_favorite")
                )
                DropdownMenuItem(
                    text = { Text("Szczegóły stacji".translate(isEnglish), fontFamily = Mono) },
                    onClick = { menuOpen = false; onDetails() },
                    modifier = Modifier.testTag("station_menu_details")
                )
            }
        }
    }
}

@Composable
private fun StationDetailsDialog(station: AprsStation, isEnglish: Boolean, onClose: () -> Unit) {
    // Both the OK button and the Zamknij button run onClose, as does tapping outside, so every way
    // out of the dialog clears the selected station.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose, modifier = Modifier.testTag("station_details_ok"), content = okButtonLabel) },
        dismissButton = {
            TextButton(onClick = onClose, modifier = Modifier.testTag("station_details_close")) {
                Text("Zamknij".translate(isEnglish), fontFamily = Mono, color = MutedGray)
            }
        },
        title = { Text(station.callsign, color = NeonGreen, fontFamily = Mono, fontWeight = FontWeight.Bold) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState()).testTag("station_details")) {
                // Optional fields appear only when the station has them. Symbol, position and raw
                // packet are always listed.
                InfoRow("Symbol", station.symbol)
                InfoRow("Lat / Lon", String.format(Locale.US, "%.5f / %.5f", station.latitude, station.longitude))
                station.course?.let { InfoRow("Kurs".translate(isEnglish), "$it°") }
                // Speed is stored in knots and converted with 1.852, so 10 kn shows as "18.5
                // km/h".
                station.speedKnots?.let { InfoRow("Prędkość".translate(isEnglish), String.format(Locale.US, "%.1f km/h", it * 1.852)) }
                if (station.comment.isNotBlank()) InfoRow("Komentarz/Opis:".translate(isEnglish), station.comment)

                // The weather object is copied into a local value so the null check below lets its
                // fields be read without a further check.
                val wx = station.weather
                // Telemetry counts as present when the sequence number, the decoded values or the
                // bits are set. Raw values alone do not show the section.
                val hasTelemetry = station.telemetrySeq != null || station.telemetryDecodedVals != null || station.telemetryBits != null
                // One header covers weather and telemetry, and it is shown when either is present.
                if (wx != null || hasTelemetry) SectionHeader("POMIARY I TELEMETRIA".translate(isEnglish))
                if (wx != null) {
                    wx.windDirection?.let { InfoRow("Kierunek wiatru", "$it°") }
                    // Wind figures are whole mph, converted with 1.609344, so 10 mph shows "10 mph
                    // (16.1 km/h)".
                    wx.windSpeedMph?.let { InfoRow("Wiatr", String.format(Locale.US, "%d mph (%.1f km/h)", it, it * 1.609344)) }
                    wx.windGustMph?.let { InfoRow("Porywy", String.format(Locale.US, "%d mph (%.1f km/h)", it, it * 1.609344)) }
                    // The subtraction is done in integers and the scaling in doubles, so 50 °F
                    // gives 10.0 °C and 32 °F gives 0.0 °C.
                    wx.tempFahrenheit?.let { InfoRow("Temperatura", String.format(Locale.US, "%d °F (%.1f °C)", it, (it - 32) * 5.0 / 9.0)) }
                    // Rain is converted from inches with 25.4, so 0.50 in shows as 12.7 mm.
                    wx.rainLastHourInches?.let { InfoRow("Opad (1 h)", String.format(Locale.US, "%.2f in (%.1f mm)", it, it * 25.4)) }
                    wx.humidityPercent?.let { InfoRow("Wilgotność", "$it %") }
                    wx.pressureHpa?.let { InfoRow("Ciśnienie", String.format(Locale.US, "%.1f hPa", it)) }
                }
                if (hasTelemetry) {
                    // The telemetry configuration is looked up by the station's callsign and gives
                    // each channel its name (parms) and unit.
                    val config = TelemetryParser.getOrCreateConfig(station.callsign)
                    station.telemetrySeq?.let { InfoRow("Telemetria", "#$it") }
                    // Channels with no configured name fall back to a 1-based label, so index 0
                    // becomes "Ch1".
                    station.telemetryDecodedVals?.forEachIndexed { i, value ->
                        val name = config.parms.getOrNull(i) ?: "Ch${i + 1}"
                        // A missing unit becomes an empty string rather than "null".
                        val unit = config.units.getOrNull(i).orEmpty()
                        // trim drops the trailing space that "%.2f %s" leaves when the unit is
                        // empty, so 3.5 with no unit prints "3.50".
                        InfoRow(name, String.format(Locale.US, "%.2f %s", value, unit).trim())
                    }
                    val bits = station.telemetryBits
                    // The bits are shown only when present. Decoding them takes the sequence
                    // number and raw values, which default to 0 and an empty list when missing.
                    if (bits != null) {
                        // decodeTelemetry returns a pair, and only its second element, the list of
                        // bit lines, is used here. They are joined into one line separated by two
                        // spaces.
                        val bitLines = TelemetryParser.decodeTelemetry(station.callsign, station.telemetrySeq ?: 0, station.telemetryRawVals ?: emptyList(), bits).second
                        Text(bitLines.joinToString("  "), color = NeonCyan, fontFamily = Mono, fontSize = 11.sp)
                    }
                }

                SectionHeader("SUROWA RAMKA APRS (RAW PACKET)".translate(isEnglish))
                // A blank raw packet shows "---" so the black box never renders empty.
                Text(
                    station.rawPacket.ifBlank { "---" }, color = White, fontFamily = Mono, fontSize = 11.sp,
                    modifier = Modifier.fillMaxWidth().background(CarbonBlack).padding(6.dp).testTag("station_raw_packet")
                )
            }
        },
        containerColor = CarbonDark
    )
}

// ---------------------------------------------------------
// MAP
// ---------------------------------------------------------

/**
 * Draws the marker icon: the callsign in a dark box above the APRS symbol (when wanted and
 * available) or a small dot. anchorV points at the symbol's foot or the dot's centre.
 */
private fun buildMarkerInfo(context: Context, callsign: String, symbol: String, showSymbol: Boolean, fontSizeSp: Float, dotColor: Int): CustomMarkerInfo {
    // Display metrics turn sp and dp into pixels so the label and dot keep their physical size on
    // every screen density.
    val metrics = context.resources.displayMetrics
    // A symbol bitmap is wanted only when showSymbol is set. A null result or any exception from
    // the symbol lookup drops back to the dot drawing below.
    val symbolInfo = if (showSymbol) {
        try {
            // anchorV = 1f marks the symbol's bottom edge as its foot, and that value is reused
            // when placing the symbol under the label.
            AprsSymbolManager.getSymbolBitmap(symbol)?.let { CustomMarkerInfo(it, anchorV = 1f) }
        } catch (e: Exception) {
            null
        }
    } else null

    // The label is drawn white, in bold monospace, with anti-aliasing.
    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.WHITE
        // The size in sp is turned into pixels through the display metrics. At a text scale of 2,
        // 12 sp becomes 24 px.
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSizeSp, metrics)
        typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
    }
    // The font metrics give the ascent (negative) and descent used for the box height and the
    // baseline.
    val fm = textPaint.fontMetrics
    // The padding is 3 dp around the text, for example 6 px at density 2.
    val pad = 3f * metrics.density
    // The box width is the measured callsign plus padding on both sides. The floor of 1 px keeps
    // createBitmap from getting a zero size for an empty label.
    val textW = (textPaint.measureText(callsign) + 2 * pad).toInt().coerceAtLeast(1)
    // The box height spans ascent to descent plus padding, again floored at 1 px.
    val textH = (fm.descent - fm.ascent + 2 * pad).toInt().coerceAtLeast(1)
    val dotR = 5f * metrics.density
    // Without a symbol the icon area is the dot's diameter plus 2 px, because the outline is drawn
    // centred on the circle's edge. At density 2, dotR is 10 px, the stroke is 2 px and sticks 1
    // px out on each side, and 20 + 2 gives 22 px.
    val iconW = symbolInfo?.bitmap?.width ?: (2 * dotR).toInt() + 2
    val iconH = symbolInfo?.bitmap?.height ?: (2 * dotR).toInt() + 2
    // The bitmap is as wide as the wider of label and icon, and as tall as the two stacked.
    val width = maxOf(textW, iconW).coerceAtLeast(1)
    val height = (textH + iconH).coerceAtLeast(1)

    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    // The label box is centred horizontally, which matters when the symbol is wider than the text.
    val boxLeft = (width - textW) / 2f
    canvas.drawRect(boxLeft, 0f, boxLeft + textW, textH.toFloat(), Paint().apply { color = 0xB0000000.toInt() })
    // The baseline sits at pad minus the ascent, so the tops of the glyphs start pad pixels below
    // the box top. With pad 6 and ascent −22 the baseline is at y = 28.
    canvas.drawText(callsign, boxLeft + pad, pad - fm.ascent, textPaint)
    // anchorV is a fraction of the whole bitmap height, so the marker's geographic point lands on
    // the symbol's foot or the dot's centre and not on the label.
    val anchorV = if (symbolInfo != null) {
        canvas.drawBitmap(symbolInfo.bitmap, (width - iconW) / 2f, textH.toFloat(), null)
        (textH + iconH * symbolInfo.anchorV) / height
    } else {
        // Worked example: with textH 40 and a 22 px dot area, the centre is at 51 of a 62 px
        // bitmap, so anchorV ≈ 0.82. For a symbol, (textH + iconH × 1) / height is exactly 1.0,
        // the bottom edge.
        val cy = textH + iconH / 2f
        canvas.drawCircle(width / 2f, cy, dotR, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = dotColor })
        canvas.drawCircle(width / 2f, cy, dotR, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.BLACK; style = Paint.Style.STROKE; strokeWidth = metrics.density })
        // Only the vertical anchor is computed. Horizontally the caller anchors at the centre,
        // which matches the centred dot and symbol.
        cy / height
    }
    return CustomMarkerInfo(bitmap, anchorV)
}

@Composable
fun MapScreen(
    currentLocation: Location?,
    activeStations: List<AprsStation>,
    settings: SettingsManager,
    targetStationCoordinate: GeoPoint?,
    favoritesOnly: Boolean,
    onFavoritesOnlyChange: (Boolean) -> Unit,
    onClearHighlight: () -> Unit,
    onStationMarkerClick: (GeoPoint) -> Unit,
    onStationMessage: (String) -> Unit
) {
    // The context is needed to build the MapView, the marker bitmaps and their drawables.
    val context = LocalContext.current
    val isEnglish = settings.language == "ENGLISH"
    // The bottom panel shows only while a callsign is selected by tapping its marker.
    var selectedCallsign by remember { mutableStateOf<String?>(null) }
    var favoritesVersion by remember { mutableIntStateOf(0) }
    // The favourites set is rebuilt when favoritesVersion changes. The favourites-only filter and
    // the panel's menu text both test against it with upper-cased, trimmed callsigns.
    val favorites = remember(favoritesVersion) { settings.favoriteCallsigns.toSet() }
    // The MapView is created once and kept across recompositions. osmdroid's configured user agent
    // is set to the app's package name before the view is built, so the view's tile requests carry
    // it.
    val mapView = remember {
        org.osmdroid.config.Configuration.getInstance().userAgentValue = context.packageName
        MapView(context).apply {
            setMultiTouchControls(true)
            controller.setZoom(12.0)
        }
    }
    // The map is detached when this screen leaves composition, and because the key is the
    // remembered view this happens only once.
    DisposableEffect(mapView) {
        onDispose { mapView.onDetach() }
    }
    // The map is redrawn on every recomposition; icons are drawn once per look.
    val markerIcons = remember { HashMap<List<Any>, CustomMarkerInfo>() }

    // When a target arrives, the map animates to it and then asks the caller to clear it. If the
    // caller resets the value to null, the effect restarts and returns at once, and a later
    // request for the same point moves the map again.
    LaunchedEffect(targetStationCoordinate) {
        val target = targetStationCoordinate ?: return@LaunchedEffect
        mapView.controller.animateTo(target)
        onClearHighlight()
    }
    // The key is only whether a location exists. The map centres on the first fix, or when a fix
    // returns after being lost, but does not follow every position update, and it leaves a pending
    // target alone.
    LaunchedEffect(currentLocation != null) {
        if (currentLocation != null && targetStationCoordinate == null) {
            mapView.controller.setCenter(GeoPoint(currentLocation.latitude, currentLocation.longitude))
        }
    }

    // The favourites switch and the station panel are drawn over the map inside the same Box.
    Box(Modifier.fillMaxSize().background(CarbonBlack)) {
        AndroidView(
            factory = { mapView },
            modifier = Modifier.fillMaxSize().testTag("map_view"),
            update = { map ->
                val showSymbols = settings.showSymbolsOnMap
                val fontSize = settings.mapFontSize
                fun addMarker(label: String, symbol: String, dotColor: Int, point: GeoPoint, onClick: () -> Unit) = Marker(map).apply {
                    // The cache key holds every input to buildMarkerInfo except the context. Lists
                    // compare by content, so a new font size, symbol setting or colour gives a new
                    // key and a freshly drawn icon, while an unchanged station reuses its bitmap.
                    val info = markerIcons.getOrPut(listOf(label, symbol, showSymbols, fontSize, dotColor)) {
                        buildMarkerInfo(context, label, symbol, showSymbols, fontSize, dotColor)
                    }
                    position = point
                    icon = BitmapDrawable(context.resources, info.bitmap)
                    setAnchor(Marker.ANCHOR_CENTER, info.anchorV)
                    // The listener returns true to report the click as consumed after running the
                    // marker's own handler.
                    setOnMarkerClickListener { _, _ -> onClick(); true }
                    // Each marker adds itself to the overlays. The update body clears the overlays
                    // first, then adds the own-position marker and then every station that passes
                    // the favourites filter. The own-position marker is labelled with the
                    // callsign, or "GPS" when that is blank, drawn in cyan from the saved icon
                    // table and symbol, and has an empty click handler.
                    map.overlays.add(this)
                }
                map.overlays.clear()
                currentLocation?.let { loc ->
                    addMarker(settings.callsignWithSsid.ifBlank { "GPS" }, settings.iconTable + settings.iconSymbol, NeonCyan.toArgb(), GeoPoint(loc.latitude, loc.longitude)) {}
                        .title = settings.callsignWithSsid
                }
                activeStations
                    .filter { !favoritesOnly || it.callsign.uppercase(Locale.US).trim() in favorites }
                    .forEach { station ->
                        val point = GeoPoint(station.latitude, station.longitude)
                        // Dots for stations heard over RF are orange, and dots for the rest are
                        // green. This colour only shows when no symbol bitmap is drawn.
                        val dotColor = if (station.isRf) Orange.toArgb() else NeonGreen.toArgb()
                        // Tapping a station marker selects it for the bottom panel and passes its
                        // point to the caller, which may send it back as the target coordinate.
                        addMarker(station.callsign, station.symbol, dotColor, point) {
                            // Only the callsign is kept. The panel looks the station up again in
                            // activeStations, so it shows current data.
                            selectedCallsign = station.callsign
                            onStationMarkerClick(point)
                        }.apply {
                            title = station.callsign
                            snippet = station.comment
                        }
                    }
                map.invalidate()
            }
        )

        Row(
            Modifier.align(Alignment.TopEnd).padding(8.dp).background(CarbonDark.copy(alpha = 0.85f), RoundedCornerShape(8.dp)).padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Pokaż tylko ulubione".translate(isEnglish), color = White, fontFamily = Mono, fontSize = 11.sp)
            Spacer(Modifier.width(6.dp))
            Switch(
                checked = favoritesOnly,
                onCheckedChange = onFavoritesOnlyChange,
                modifier = Modifier.testTag("map_favorites_switch"),
                colors = SwitchDefaults.colors(checkedThumbColor = NeonGreen, checkedTrackColor = NeonGreenDim)
            )
        }

        // The selected callsign is copied into a local value so the null check allows it to be
        // used below.
        val selected = selectedCallsign
        if (selected != null) {
            // This menu state is remembered only while the panel is shown, so the menu starts
            // closed each time a station is selected.
            var menuOpen by remember { mutableStateOf(false) }
            Card(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(8.dp).testTag("map_station_panel"),
                colors = CardDefaults.cardColors(containerColor = CarbonDark)
            ) {
                Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(selected, color = NeonGreen, fontFamily = Mono, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                        // The comment line appears only while the selected station is still in
                        // activeStations and has a non-blank comment. Otherwise only the callsign
                        // is shown.
                        activeStations.firstOrNull { it.callsign == selected }?.let { st ->
                            if (st.comment.isNotBlank()) Text(st.comment, color = MutedGray, fontFamily = Mono, fontSize = 11.sp, maxLines = 1)
                        }
                    }
                    Button(onClick = { onStationMessage(selected) }, modifier = Modifier.testTag("map_send_message_button")) {
                        Text("Wyślij wiadomość".translate(isEnglish), fontFamily = Mono, fontSize = 11.sp)
                    }
                    Box {
                        IconButton(onClick = { menuOpen = true }, modifier = Modifier.testTag("map_station_menu"), content = moreIconDefaultSize)
                        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                            // Membership is tested with the same upper-casing and trimming that
                            // the favourites filter uses.
                            val fav = selected.uppercase(Locale.US).trim() in favorites
                            // The toggle writes to the settings first and then bumps
                            // favoritesVersion, so the set, the filter and this menu label are
                            // read again.
                            DropdownMenuItem(
                                text = { Text("${"ULUBIONE".translate(isEnglish)}: ${if (fav) "Wyłącz".translate(isEnglish) else "Włącz".translate(isEnglish)}", fontFamily = Mono) },
                                onClick = {
                                    if (fav) settings.removeFavorite(selected) else settings.addFavorite(selected)
                                    favoritesVersion++
                                    menuOpen = false
                                }
                            )
                            DropdownMenuItem(
                                text = { Text("Zamknij".translate(isEnglish), fontFamily = Mono) },
                                onClick = { menuOpen = false; selectedCallsign = null }
                            )
                        }
                    }
                }
            }
        }
    }
}

// ---------------------------------------------------------
// MESSAGES
// ---------------------------------------------------------

@Composable
fun MessagesScreen(
    messages: List<AprsMessage>,
    onSendMessage: (String, String) -> Unit,
    myCallSign: String,
    targetRecipientCallsign: String?,
    onClearTargetRecipient: () -> Unit
) {
    val context = LocalContext.current
    // The language is read once and remembered, so it stays fixed for as long as this screen stays
    // in composition.
    val isEnglish = remember { SettingsManager(context).language } == "ENGLISH"
    // The recipient and text drafts survive recomposition but not removal of the screen.
    var recipient by remember { mutableStateOf("") }
    var text by remember { mutableStateOf("") }
    var showError by remember { mutableStateOf(false) }
    // The formatter is built once and reused for every message's time.
    val timeFormat = remember { SimpleDateFormat("HH:mm:ss", Locale.US) }

    // A callsign sent here from the station list or map fills the recipient field. If the caller
    // resets the value to null after onClearTargetRecipient, a later request for the same callsign
    // re-runs this effect.
    LaunchedEffect(targetRecipientCallsign) {
        if (targetRecipientCallsign != null) {
            recipient = targetRecipientCallsign
            onClearTargetRecipient()
        }
    }

    Column(Modifier.fillMaxSize().background(CarbonBlack).padding(horizontal = 10.dp)) {
        SectionHeader("NOWA WIADOMOŚĆ APRS TEXT".translate(isEnglish))
        if (myCallSign.isNotBlank()) Text("de $myCallSign", color = MutedGray, fontFamily = Mono, fontSize = 11.sp)
        // The recipient is upper-cased with a fixed locale as it is typed, and any edit hides the
        // error text.
        TacticalField(
            recipient, { recipient = it.uppercase(Locale.US); showError = false }, "message_recipient_input",
            textLabel("Znak odbiorcy".translate(isEnglish)), placeholder = textLabel("np. SP9ABC-9".translate(isEnglish))
        )
        // Input is cut to the first 160 characters on every change, so a pasted 200-character text
        // keeps its first 160.
        TacticalField(
            text, { text = it.take(160); showError = false }, "message_text_input",
            textLabel("Wiadomość".translate(isEnglish)), placeholder = textLabel("Wpisz tekst (max 160 znaków)...".translate(isEnglish))
        )
        if (showError) {
            Text("Wpisz odbiorcę i treść".translate(isEnglish), color = TacticalRed, fontFamily = Mono, fontSize = 12.sp, modifier = Modifier.testTag("message_error"))
        }
        // Both fields are trimmed before the check, so a recipient of spaces alone shows the error
        // and nothing is sent.
        Button(
            onClick = {
                val to = recipient.trim()
                val body = text.trim()
                if (to.isEmpty() || body.isEmpty()) {
                    showError = true
                } else {
                    onSendMessage(to, body)
                    // Only the text is cleared after sending, and the recipient stays filled for a
                    // follow-up message.
                    text = ""
                    showError = false
                }
            },
            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp).testTag("send_message_button")
        ) {
            Text("WYŚLIJ".translate(isEnglish), fontFamily = Mono, fontWeight = FontWeight.Bold)
        }

        SectionHeader("Historia wiadomości".translate(isEnglish))
        if (messages.isEmpty()) {
            Text("Brak historii wiadomości.".translate(isEnglish), color = MutedGray, fontFamily = Mono, fontSize = 12.sp, modifier = Modifier.testTag("message_history_empty"))
        } else {
            // Newest first
            LazyColumn(Modifier.fillMaxSize().testTag("message_history")) {
                // asReversed gives a reversed view of the list rather than a copy, so the last
                // message in the list is drawn first.
                items(messages.asReversed()) { msg ->
                    val (direction, color) = if (msg.isIncoming) "<- ${msg.sender}" to NeonCyan else "-> ${msg.recipient}" to NeonGreen
                    Column(
                        Modifier.fillMaxWidth().padding(vertical = 3.dp).background(CarbonDark, RoundedCornerShape(6.dp)).padding(8.dp)
                    ) {
                        Row {
                            Text(direction, color = color, fontFamily = Mono, fontWeight = FontWeight.Bold, fontSize = 13.sp, modifier = Modifier.weight(1f))
                            Text(timeFormat.format(Date(msg.timestamp)), color = MutedGray, fontFamily = Mono, fontSize = 11.sp)
                        }
                        Text(msg.text, color = White, fontFamily = Mono, fontSize = 13.sp)
                    }
                }
            }
        }
    }
}

// ---------------------------------------------------------
// SETTINGS AND LOGS
// ---------------------------------------------------------

@Composable
fun SettingsAndLogsScreen(
    settings: SettingsManager,
    logs: List<String>,
    onClearLogs: () -> Unit,
    onApplyConfig: () -> Unit,
    logFileContent: String,
    onRefreshLogFile: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This separate language value drives the labels and changes only in saveAll. Tapping a
    // language chip does not relabel the page until the settings are saved.
    var uiLanguage by remember { mutableStateOf(settings.language) }
    val isEnglish = uiLanguage == "ENGLISH"
    // Incremented after "Zastosuj profil": every field below is re-read from the settings.
    var reloadKey by remember { mutableIntStateOf(0) }

    // Edits stay in these drafts until saveAll runs. Numeric settings are kept as text so a field
    // can be cleared or half-typed without being forced to a number.
    var callsign by remember(reloadKey) { mutableStateOf(settings.callsign) }
    var ssid by remember(reloadKey) { mutableIntStateOf(settings.ssid) }
    var passcode by remember(reloadKey) { mutableStateOf(settings.passcode) }
    var customPasscode by remember(reloadKey) { mutableStateOf(settings.customPasscodeEnabled) }
    var server by remember(reloadKey) { mutableStateOf(settings.server) }
    var port by remember(reloadKey) { mutableStateOf(settings.port.toString()) }
    var iconTable by remember(reloadKey) { mutableStateOf(settings.iconTable) }
    var iconSymbol by remember(reloadKey) { mutableStateOf(settings.iconSymbol) }
    var useCustomSymbol by remember(reloadKey) { mutableStateOf(settings.useCustomSymbol) }
    var customSymbol by remember(reloadKey) { mutableStateOf(settings.customSymbol) }
    var comment by remember(reloadKey) { mutableStateOf(settings.comment) }
    var beaconMode by remember(reloadKey) { mutableStateOf(settings.beaconMode) }
    var updateInterval by remember(reloadKey) { mutableStateOf(settings.updateInterval.toString()) }
    var sbLowSpeed by remember(reloadKey) { mutableStateOf(settings.sbLowSpeed.toString()) }
    var sbHighSpeed by remember(reloadKey) { mutableStateOf(settings.sbHighSpeed.toString()) }
    var sbSlowRate by remember(reloadKey) { mutableStateOf(settings.sbSlowRate.toString()) }
    var sbFastRate by remember(reloadKey) { mutableStateOf(settings.sbFastRate.toString()) }
    var sbMinTurnAngle by remember(reloadKey) { mutableStateOf(settings.sbMinTurnAngle.toString()) }
    var sbTurnSlope by remember(reloadKey) { mutableStateOf(settings.sbTurnSlope.toString()) }
    var sbMinTurnTime by remember(reloadKey) { mutableStateOf(settings.sbMinTurnTime.toString()) }
    var filterRange by remember(reloadKey) { mutableStateOf(settings.filterRange.toString()) }
    var sendSpeedCourse by remember(reloadKey) { mutableStateOf(settings.sendSpeedCourse) }
    var sendAltitude by remember(reloadKey) { mutableStateOf(settings.sendAltitude) }
    var listenOnly by remember(reloadKey) { mutableStateOf(settings.listenOnly) }
    // This is the draft language chosen by the chips, kept apart from uiLanguage above.
    var language by remember(reloadKey) { mutableStateOf(settings.language) }
    var keepScreenOn by remember(reloadKey) { mutableStateOf(settings.keepScreenOn) }
    var mapFontSize by remember(reloadKey) { mutableFloatStateOf(settings.mapFontSize) }
    var showSymbolsOnMap by remember(reloadKey) { mutableStateOf(settings.showSymbolsOnMap) }
    var connectionType by remember(reloadKey) { mutableStateOf(settings.connectionType) }
    var bleAddress by remember(reloadKey) { mutableStateOf(settings.bleDeviceAddress) }
    var bleName by remember(reloadKey) { mutableStateOf(settings.bleDeviceName) }
    var bleDigiPath by remember(reloadKey) { mutableStateOf(settings.bleDigiPath) }
    var afskRouting by remember(reloadKey) { mutableStateOf(settings.afskAudioRouting) }
    var afskTxDelay by remember(reloadKey) { mutableIntStateOf(settings.afskTxDelayMs) }
    var afskDigiPath by remember(reloadKey) { mutableStateOf(settings.afskDigiPath) }
    var kissHost by remember(reloadKey) { mutableStateOf(settings.kissIpHost) }
    var kissPort by remember(reloadKey) { mutableStateOf(settings.kissIpPort.toString()) }
    var kissDigiPath by remember(reloadKey) { mutableStateOf(settings.kissIpDigiPath) }

    // Traccar fields are written to the settings at once
    var traccarDeviceId by remember { mutableStateOf(settings.traccarDeviceId) }
    // These values are not keyed on reloadKey, so applying a profile does not reset them, and each
    // change is also written straight to the settings.
    var traccarUrl by remember { mutableStateOf(settings.traccarServerUrl) }
    var traccarDistance by remember { mutableIntStateOf(settings.traccarDistanceMeters) }
    var traccarInterval by remember { mutableIntStateOf(settings.traccarIntervalSeconds) }

    // Profiles
    var profilesVersion by remember { mutableIntStateOf(0) }
    // The profile list is read again only when profilesVersion changes, after a save or an apply.
    val profiles = remember(profilesVersion) { settings.getAllProfiles() }
    // The selection starts at the active profile and is then used directly as an index into
    // profiles, so each profile's id must match its position in that list.
    var selectedProfile by remember { mutableIntStateOf(settings.activeProfileIndex) }
    // The name draft starts from the active profile and is replaced whenever a profile is picked
    // from the menu.
    var profileName by remember { mutableStateOf(settings.activeProfile.name) }

    // Writes every draft into the settings, updates uiLanguage and then calls onApplyConfig, so
    // the caller acts only after all values are stored.
    fun saveAll() {
        settings.callsign = callsign
        settings.ssid = ssid
        // Passcode, server, custom symbol, BLE and AFSK texts are trimmed before storing.
        // Callsign, comment, KISS host and KISS digipath are stored as typed.
        settings.passcode = passcode.trim()
        settings.customPasscodeEnabled = customPasscode
        settings.server = server.trim()
        // Numeric drafts are parsed after trimming, and text that does not parse keeps the stored
        // value. "14580 " saves 14580, while "" or "abc" leaves the old port.
        settings.port = port.trim().toIntOrNull() ?: settings.port
        settings.iconTable = iconTable
        settings.iconSymbol = iconSymbol
        settings.useCustomSymbol = useCustomSymbol
        settings.customSymbol = customSymbol.trim()
        settings.comment = comment
        settings.beaconMode = beaconMode
        settings.updateInterval = updateInterval.trim().toIntOrNull() ?: settings.updateInterval
        settings.sbLowSpeed = sbLowSpeed.trim().toIntOrNull() ?: settings.sbLowSpeed
        settings.sbHighSpeed = sbHighSpeed.trim().toIntOrNull() ?: settings.sbHighSpeed
        settings.sbSlowRate = sbSlowRate.trim().toIntOrNull() ?: settings.sbSlowRate
        settings.sbFastRate = sbFastRate.trim().toIntOrNull() ?: settings.sbFastRate
        settings.sbMinTurnAngle = sbMinTurnAngle.trim().toIntOrNull() ?: settings.sbMinTurnAngle
        settings.sbTurnSlope = sbTurnSlope.trim().toIntOrNull() ?: settings.sbTurnSlope
        settings.sbMinTurnTime = sbMinTurnTime.trim().toIntOrNull() ?: settings.sbMinTurnTime
        settings.filterRange = filterRange.trim().toIntOrNull() ?: settings.filterRange
        settings.sendSpeedCourse = sendSpeedCourse
        settings.sendAltitude = sendAltitude
        settings.listenOnly = listenOnly
        // The draft language is stored here, and uiLanguage is set from it at the end of this
        // function.
        settings.language = language
        settings.keepScreenOn = keepScreenOn
        settings.mapFontSize = mapFontSize
        settings.showSymbolsOnMap = showSymbolsOnMap
        settings.connectionType = connectionType
        settings.bleDeviceAddress = bleAddress.trim()
        settings.bleDeviceName = bleName.trim()
        settings.bleDigiPath = bleDigiPath.trim()
        settings.afskAudioRouting = afskRouting
        settings.afskTxDelayMs = afskTxDelay
        settings.afskDigiPath = afskDigiPath.trim()
        settings.kissIpHost = kissHost
        settings.kissIpPort = kissPort.trim().toIntOrNull() ?: settings.kissIpPort
        settings.kissIpDigiPath = kissDigiPath
        // Setting uiLanguage last relabels the whole page in the newly saved language.
        uiLanguage = language
        // onApplyConfig runs only after every setting above has been written.
        onApplyConfig()
    }

    // Builds a profile from the current drafts for saving. Numeric drafts that do not parse fall
    // back to the selected profile's stored values.
    fun currentProfile(): AprsProfile {
        // The base is the stored profile at the selected index and supplies the fallbacks.
        val base = profiles[selectedProfile]
        // The id is the selected index. beaconDistance has no field on this page, so it is always
        // copied from the base. Callsign, passcode, server, port, language and the display options
        // are not passed to the profile here.
        return AprsProfile(
            id = selectedProfile,
            name = profileName,
            ssid = ssid,
            iconTable = iconTable,
            iconSymbol = iconSymbol,
            useCustomSymbol = useCustomSymbol,
            customSymbol = customSymbol.trim(),
            comment = comment,
            beaconMode = beaconMode,
            updateInterval = updateInterval.trim().toIntOrNull() ?: base.updateInterval,
            beaconDistance = base.beaconDistance,
            sbLowSpeed = sbLowSpeed.trim().toIntOrNull() ?: base.sbLowSpeed,
            sbHighSpeed = sbHighSpeed.trim().toIntOrNull() ?: base.sbHighSpeed,
            sbSlowRate = sbSlowRate.trim().toIntOrNull() ?: base.sbSlowRate,
            sbFastRate = sbFastRate.trim().toIntOrNull() ?: base.sbFastRate,
            sbMinTurnAngle = sbMinTurnAngle.trim().toIntOrNull() ?: base.sbMinTurnAngle,
            sbTurnSlope = sbTurnSlope.trim().toIntOrNull() ?: base.sbTurnSlope,
            sbMinTurnTime = sbMinTurnTime.trim().toIntOrNull() ?: base.sbMinTurnTime,
            filterRange = filterRange.trim().toIntOrNull() ?: base.filterRange,
            sendSpeedCourse = sendSpeedCourse,
            sendAltitude = sendAltitude,
            connectionType = connectionType,
            bleDeviceAddress = bleAddress.trim(),
            bleDeviceName = bleName.trim(),
            bleDigiPath = bleDigiPath.trim(),
            afskTxDelayMs = afskTxDelay,
            afskAudioRouting = afskRouting,
            afskDigiPath = afskDigiPath.trim(),
            kissIpHost = kissHost.trim(),
            kissIpPort = kissPort.trim().toIntOrNull() ?: base.kissIpPort,
            kissIpDigiPath = kissDigiPath.trim()
        )
    }

    // The whole page scrolls as one column, so every section, the log box included, is composed at
    // once.
    Column(
        Modifier.fillMaxSize().background(CarbonBlack).verticalScroll(rememberScrollState()).padding(horizontal = 10.dp).testTag("settings_column")
    ) {
        // --- PROFILES ---
        SectionHeader("PROFILE".translate(isEnglish))
        // Local menu state for the profile dropdown.
        var profileMenuOpen by remember { mutableStateOf(false) }
        Box {
            OutlinedButton(onClick = { profileMenuOpen = true }, modifier = Modifier.fillMaxWidth().testTag("profile_dropdown")) {
                // The button shows the stored name of the selected profile, not the name being
                // edited below it.
                Text("${"Profil:".translate(isEnglish)} ${profiles[selectedProfile].name}", fontFamily = Mono)
            }
            DropdownMenu(expanded = profileMenuOpen, onDismissRequest = { profileMenuOpen = false }) {
                // Menu entries are numbered from 1, so profile id 0 is listed as "1. name".
                // Picking one changes only the selection and the name draft; other fields stay as
                // they are until the profile is applied.
                profiles.forEach { p ->
                    DropdownMenuItem(
                        text = { Text("${p.id + 1}. ${p.name}", fontFamily = Mono) },
                        onClick = { selectedProfile = p.id; profileName = p.name; profileMenuOpen = false },
                        modifier = Modifier.testTag("profile_item_${p.id}")
                    )
                }
            }
        }
        // The name draft goes into the profile only through "Zapisz profil".
        TacticalField(profileName, { profileName = it }, "profile_name_input", textLabel("Nazwa profilu".translate(isEnglish)))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Saving stores the current drafts as the selected profile. Bumping profilesVersion
            // reloads the list so the new name shows in the dropdown.
            OutlinedButton(onClick = {
                settings.saveProfile(currentProfile())
                profilesVersion++
            }, modifier = Modifier.weight(1f).testTag("profile_save_button")) {
                Text("Zapisz profil", fontFamily = Mono, fontSize = 11.sp)
            }
            // The order matters. The profile is applied first, then its name is read back, and
            // only then does reloadKey change, so every draft is read again from settings that
            // already hold the profile's values. Unsaved edits in the drafts are discarded.
            Button(onClick = {
                settings.applyProfile(selectedProfile)
                profileName = settings.activeProfile.name
                profilesVersion++
                reloadKey++
            }, modifier = Modifier.weight(1f).testTag("profile_apply_button")) {
                Text("Zastosuj profil", fontFamily = Mono, fontSize = 11.sp)
            }
        }

        // --- STATION ---
        SectionHeader("USTAWIENIA STACJI APRS".translate(isEnglish))
        // The callsign is upper-cased with a fixed locale on every keystroke.
        TacticalField(callsign, { callsign = it.uppercase(Locale.US) }, "settings_callsign_input", textLabel("Znak krótkofalarski (Callsign)".translate(isEnglish)))
        var ssidMenuOpen by remember { mutableStateOf(false) }
        Box {
            OutlinedButton(onClick = { ssidMenuOpen = true }, modifier = Modifier.fillMaxWidth().testTag("settings_ssid_dropdown")) {
                // SSID 0 is shown as the "none" label, and other values are shown with a leading
                // dash, as in "-9".
                Text("SSID: " + if (ssid == 0) "Brak (Bez wyróżnika)".translate(isEnglish) else "-$ssid", fontFamily = Mono)
            }
            // The menu offers SSID 0 to 15, sixteen entries, each tagged with its number.
            DropdownMenu(expanded = ssidMenuOpen, onDismissRequest = { ssidMenuOpen = false }) {
                (0..15).forEach { n ->
                    DropdownMenuItem(
                        text = { Text(if (n == 0) "Brak (Bez wyróżnika)".translate(isEnglish) else "-$n", fontFamily = Mono) },
                        onClick = { ssid = n; ssidMenuOpen = false },
                        modifier = Modifier.testTag("settings_ssid_item_$n")
                    )
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The passcode field takes the spare width through weight(1f), which leaves room for
            // the generate button.
            TacticalField(passcode, { passcode = it }, "settings_passcode_input", textLabel("Hasło serwera APRS-IS".translate(isEnglish)), numeric = true, modifier = Modifier.weight(1f))
            Spacer(Modifier.width(6.dp))
            // The passcode is generated from the callsign draft as typed, even before it has been
            // saved.
            Button(onClick = { passcode = AprsParser.generatePasscode(callsign).toString() }, modifier = Modifier.testTag("settings_generate_passcode")) {
                Text("Generuj".translate(isEnglish), fontFamily = Mono, fontSize = 11.sp)
            }
        }
        // The draft is stored by saveAll; this page does not check it against the passcode field.
        SwitchRow("Używaj własnego kodu passcode".translate(isEnglish), customPasscode, "settings_custom_passcode_switch") { customPasscode = it }
        TacticalField(server, { server = it }, "settings_server_input", textLabel("Serwer APRS-IS"))
        TacticalField(port, { port = it }, "settings_port_input", portLabel, numeric = true)

        // --- SYMBOL AND COMMENT ---
        SectionHeader("PARAMETRY POZYCJI (BEACON)".translate(isEnglish))
        var symbolMenuOpen by remember { mutableStateOf(false) }
        // currentSymbol is null when the chosen table and symbol pair is not in APRS_SYMBOLS. The
        // button then shows an empty description with the raw characters after it.
        val currentSymbol = SettingsManager.APRS_SYMBOLS.firstOrNull { it.table == iconTable && it.symbol == iconSymbol }
        Box {
            // The predefined list is disabled while a custom symbol is in use, but its draft
            // values are still saved.
            OutlinedButton(onClick = { symbolMenuOpen = true }, enabled = !useCustomSymbol, modifier = Modifier.fillMaxWidth().testTag("settings_symbol_dropdown")) {
                Text("${"Ikona APRS:".translate(isEnglish)} ${currentSymbol?.desc?.translate(isEnglish) ?: ""} $iconTable$iconSymbol", fontFamily = Mono, fontSize = 12.sp)
            }
            // Each entry sets table and symbol together and closes the menu.
            DropdownMenu(expanded = symbolMenuOpen, onDismissRequest = { symbolMenuOpen = false }) {
                SettingsManager.APRS_SYMBOLS.forEachIndexed { i, sym ->
                    DropdownMenuItem(
                        text = { Text("${sym.desc.translate(isEnglish)}  ${sym.table}${sym.symbol}", fontFamily = Mono) },
                        onClick = { iconTable = sym.table; iconSymbol = sym.symbol; symbolMenuOpen = false },
                        modifier = Modifier.testTag("settings_symbol_item_$i")
                    )
                }
            }
        }
        SwitchRow("Własny symbol APRS".translate(isEnglish), useCustomSymbol, "settings_custom_symbol_switch") { useCustomSymbol = it }
        if (useCustomSymbol) {
            // The custom symbol field appears only when the custom symbol switch is on, and at
            // most two characters are kept.
            TacticalField(customSymbol, { customSymbol = it.take(2) }, "settings_custom_symbol_input", textLabel("Dowolny inny symbol APRS (np. /v)".translate(isEnglish)))
        }
        TacticalField(comment, { comment = it }, "settings_comment_input", textLabel("Komentarz / Opis stacji".translate(isEnglish)))

        // --- BEACON MODE ---
        SectionHeader("TRYB WYSYŁANIA BIEŻĄCEJ POZYCJI".translate(isEnglish))
        // Two chips select the beacon mode, only one of which can be highlighted.
        ChipRow {
            // The fixed chip counts as selected for any mode other than SMART, and tapping it
            // stores the literal fixed-mode string.
            TacticalChip("STAŁY INTERWAŁ".translate(isEnglish), beaconMode != AprsManager.BEACON_MODE_SMART, "settings_mode_fixed") { beaconMode = "STAŁY INTERWAŁ" }
            TacticalChip(AprsManager.BEACON_MODE_SMART, beaconMode == AprsManager.BEACON_MODE_SMART, "settings_mode_smart") { beaconMode = AprsManager.BEACON_MODE_SMART }
        }
        // Only the fields for the chosen mode are shown. Hidden drafts keep their values, and
        // saveAll writes them as well.
        if (beaconMode == AprsManager.BEACON_MODE_SMART) {
            TacticalField(sbLowSpeed, { sbLowSpeed = it }, "settings_sb_low_speed", textLabel("Minimalna prędkość - Low Speed (km/h)".translate(isEnglish)), numeric = true)
            TacticalField(sbHighSpeed, { sbHighSpeed = it }, "settings_sb_high_speed", textLabel("Maksymalna prędkość - High Speed (km/h)".translate(isEnglish)), numeric = true)
            TacticalField(sbSlowRate, { sbSlowRate = it }, "settings_sb_slow_rate", textLabel("Wolny interwał - Slow Rate (sekundy)".translate(isEnglish)), numeric = true)
            TacticalField(sbFastRate, { sbFastRate = it }, "settings_sb_fast_rate", textLabel("Szybki interwał - Fast Rate (sekundy)".translate(isEnglish)), numeric = true)
            TacticalField(sbMinTurnAngle, { sbMinTurnAngle = it }, "settings_sb_min_turn_angle", textLabel("Minimalny kąt zakrętu - Min Turn Angle (°)".translate(isEnglish)), numeric = true)
            TacticalField(sbTurnSlope, { sbTurnSlope = it }, "settings_sb_turn_slope", textLabel("Nachylenie zakrętu - Turn Slope".translate(isEnglish)), numeric = true)
            TacticalField(sbMinTurnTime, { sbMinTurnTime = it }, "settings_sb_min_turn_time", textLabel("Minimalny odstęp zakrętów - Min Turn Time (sek.)".translate(isEnglish)), numeric = true)
        } else {
            TacticalField(updateInterval, { updateInterval = it }, "settings_interval_input", textLabel("Stały interwał wysyłania (sekundy)".translate(isEnglish)), numeric = true)
        }
        // The receive range is shown in both modes and saved with the same fallback as the other
        // numbers.
        TacticalField(filterRange, { filterRange = it }, "settings_filter_range_input", textLabel("Zasięg odbierania stacji z APRS-IS (km)".translate(isEnglish)), numeric = true)
        SwitchRow("Wysyłaj prędkość i kierunek".translate(isEnglish), sendSpeedCourse, "settings_speed_course_switch") { sendSpeedCourse = it }
        SwitchRow("Wysyłaj wysokość".translate(isEnglish), sendAltitude, "settings_altitude_switch") { sendAltitude = it }
        SwitchRow("tylko nasłuch".translate(isEnglish), listenOnly, "settings_listen_only_switch") { listenOnly = it }

        // --- DISPLAY ---
        SectionHeader("WYŚWIETLANIE".translate(isEnglish))
        ChipRow {
            // POLSKI is highlighted for any language value that is not "ENGLISH", matching how
            // isEnglish is derived.
            TacticalChip("POLSKI", language != "ENGLISH", "settings_language_polski") { language = "POLSKI" }
            TacticalChip("ENGLISH", language == "ENGLISH", "settings_language_english") { language = "ENGLISH" }
        }
        SwitchRow("Wstrzymanie uśpienia ekranu".translate(isEnglish), keepScreenOn, "settings_keep_screen_switch") { keepScreenOn = it }
        Text("${"PŁYNNA WIELKOŚĆ CZCIONKI NA MAPIE".translate(isEnglish)}: ${mapFontSize.toInt()} sp", color = White, fontFamily = Mono, fontSize = 12.sp)
        // onValueChange drops the fraction to keep whole sp. steps = 15 over 8..24 gives 17 stops
        // one sp apart.
        Slider(
            value = mapFontSize,
            onValueChange = { mapFontSize = it.toInt().toFloat() },
            valueRange = 8f..24f,
            steps = 15,
            modifier = Modifier.testTag("settings_map_font_slider")
        )
        SwitchRow("Symbole stacji zamiast kropki na mapie".translate(isEnglish), showSymbolsOnMap, "settings_show_symbols_switch") { showSymbolsOnMap = it }

        // --- CONNECTION ---
        SectionHeader("Typ połączenia z siecią APRS".translate(isEnglish))
        // There is one radio row per connection type, and tapping either the row or its radio
        // button selects that type.
        listOf(
            AprsManager.CONNECTION_INTERNET to "settings_conn_internet",
            AprsManager.CONNECTION_BLE to "settings_conn_ble",
            AprsManager.CONNECTION_AFSK to "settings_conn_afsk",
            AprsManager.CONNECTION_KISS_IP to "settings_conn_kiss_ip"
        ).forEach { (type, tag) ->
            Row(
                Modifier.fillMaxWidth().clickable { connectionType = type }.testTag(tag),
                verticalAlignment = Alignment.CenterVertically
            ) {
                RadioButton(selected = connectionType == type, onClick = { connectionType = type })
                Text(type, color = White, fontFamily = Mono, fontSize = 12.sp)
            }
        }

        // Each connection type shows its own extra settings. The internet type falls through to no
        // extra fields.
        when (connectionType) {
            AprsManager.CONNECTION_BLE -> BleSection(bleAddress, { bleAddress = it }, bleName, { bleName = it }, bleDigiPath, { bleDigiPath = it })
            AprsManager.CONNECTION_AFSK -> {
                Text("AUDIO ROUTING", color = MutedGray, fontFamily = Mono, fontSize = 11.sp, modifier = Modifier.padding(top = 6.dp))
                ChipRow {
                    // Routing is stored as the plain string, and each chip's tag is its
                    // lower-cased name, such as afsk_route_bluetooth.
                    listOf("AUTO", "SPEAKER", "BLUETOOTH").forEach { r ->
                        TacticalChip(r, afskRouting == r, "afsk_route_${r.lowercase(Locale.US)}") { afskRouting = r }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("TX delay", color = White, fontFamily = Mono, fontSize = 12.sp, modifier = Modifier.weight(1f))
                    // The delay moves in 10 ms steps clamped to 10..1000. At 10 ms, minus stays at
                    // 10, and at 1000, plus stays at 1000.
                    IconButton(onClick = { afskTxDelay = (afskTxDelay - 10).coerceIn(10, 1000) }, modifier = Modifier.testTag("afsk_txdelay_minus"), content = decrementLabel)
                    Text("$afskTxDelay ms", color = NeonCyan, fontFamily = Mono, fontSize = 13.sp, modifier = Modifier.testTag("afsk_txdelay_value"))
                    IconButton(onClick = { afskTxDelay = (afskTxDelay + 10).coerceIn(10, 1000) }, modifier = Modifier.testTag("afsk_txdelay_plus"), content = incrementLabel)
                    // Reset sets the draft to 250 ms. Like the stepper, it reaches the settings
                    // only through saveAll.
                    OutlinedButton(onClick = { afskTxDelay = 250 }, modifier = Modifier.testTag("afsk_txdelay_reset"), content = resetButtonLabel)
                }
                // The AFSK digipath is upper-cased as typed and trimmed when saved.
                TacticalField(afskDigiPath, { afskDigiPath = it.uppercase(Locale.US) }, "settings_afsk_digipath_input", afskDigipathLabel)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Test tones play right away and do not depend on any unsaved draft.
                    OutlinedButton(onClick = { AudioAfskManager.playTestTone("MARK") }, modifier = Modifier.weight(1f).testTag("afsk_test_1200"), content = tone1200Label)
                    OutlinedButton(onClick = { AudioAfskManager.playTestTone("SPACE") }, modifier = Modifier.weight(1f).testTag("afsk_test_2200"), content = tone2200Label)
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    OutlinedButton(onClick = { AudioAfskManager.playTestTone("PREAMBLE") }, modifier = Modifier.weight(1f).testTag("afsk_test_preamble"), content = preambleLabel)
                    // Path and delay are copied from the drafts before the coroutine starts, so
                    // the test frame uses the values on screen at the moment of the tap.
                    Button(onClick = {
                        val path = afskDigiPath.trim()
                        val delay = afskTxDelay
                        scope.launch(Dispatchers.IO) {
                            // The frame is sent on the IO dispatcher. It uses the saved callsign
                            // with SSID, not the callsign draft, and a fixed test payload.
                            AudioAfskManager.sendAprsPacket(settings.callsignWithSsid, path, payload = ">Active APRS Tracker test", txDelayMs = delay)
                        }
                    }, modifier = Modifier.weight(1f).testTag("afsk_test_frame"), content = testFrameLabel)
                }
                // Live meters for the audio modem are shown under the AFSK settings.
                AfskStatus()
            }
            AprsManager.CONNECTION_KISS_IP -> {
                TacticalField(kissHost, { kissHost = it }, "settings_kiss_host_input", textLabel("Host / IP"))
                TacticalField(kissPort, { kissPort = it }, "settings_kiss_port_input", portLabel, numeric = true)
                TacticalField(kissDigiPath, { kissDigiPath = it.uppercase(Locale.US) }, "settings_kiss_digipath_input", textLabel("Ścieżka APRS RF (Digipath)"))
                // Status and state are collected as Compose state, so this row updates whenever
                // the KISS manager emits.
                val kissStatus by KissIpManager.statusMessage.collectAsState()
                val kissState by KissIpManager.connectionState.collectAsState()
                InfoRow("KISS TCP/IP", "${kissState.name}  $kissStatus", NeonCyan, tag = "kiss_status")
            }
            else -> Unit
        }

        // --- TRACCAR ---
        SectionHeader("TRACCAR")
        // Each keystroke updates the draft and is also written straight to the settings, without
        // waiting for the save button.
        TacticalField(traccarDeviceId, { traccarDeviceId = it; settings.traccarDeviceId = it }, "traccar_device_id_input", textLabel("Device ID"))
        TacticalField(traccarUrl, { traccarUrl = it; settings.traccarServerUrl = it }, "traccar_url_input", textLabel("URL"), placeholder = serverUrlPlaceholder)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Dystans", color = White, fontFamily = Mono, fontSize = 12.sp, modifier = Modifier.weight(1f))
            // Minus steps by 10 with a floor of 5, so 10 becomes 5 and 12 becomes 5. Each value is
            // stored at once.
            TextButton(onClick = { traccarDistance = (traccarDistance - 10).coerceAtLeast(5); settings.traccarDistanceMeters = traccarDistance }, modifier = Modifier.testTag("traccar_distance_minus")) { distanceMinus10Label() }
            Text("$traccarDistance ", color = NeonCyan, fontFamily = Mono, fontSize = 13.sp, modifier = Modifier.testTag("traccar_distance_value"))
            metersUnitLabel()
            // Plus adds 10 and stores the new distance at once.
            TextButton(onClick = { traccarDistance += 10; settings.traccarDistanceMeters = traccarDistance }, modifier = Modifier.testTag("traccar_distance_plus")) { distancePlus10Label() }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Interwał:".translate(isEnglish), color = White, fontFamily = Mono, fontSize = 12.sp, modifier = Modifier.weight(1f))
            TextButton(onClick = { traccarInterval = (traccarInterval - 10).coerceAtLeast(5); settings.traccarIntervalSeconds = traccarInterval }, modifier = Modifier.testTag("traccar_interval_minus")) { intervalMinus10Label() }
            Text("$traccarInterval ", color = NeonCyan, fontFamily = Mono, fontSize = 13.sp, modifier = Modifier.testTag("traccar_interval_value"))
            secondsUnitLabel()
            TextButton(onClick = { traccarInterval += 10; settings.traccarIntervalSeconds = traccarInterval }, modifier = Modifier.testTag("traccar_interval_plus")) { intervalPlus10Label() }
        }
        // Transmitting state, frame count and last send time are collected from the Traccar
        // manager's flows.
        val traccarOn by TraccarManager.isTransmitting.collectAsState()
        val traccarSent by TraccarManager.sentFramesCount.collectAsState()
        val traccarLast by TraccarManager.lastSentTimeStr.collectAsState()
        // The same button starts Traccar with the context or stops it, depending on the collected
        // transmitting state.
        Button(
            onClick = { if (traccarOn) TraccarManager.stop() else TraccarManager.start(context) },
            modifier = Modifier.fillMaxWidth().testTag("traccar_toggle_button"),
            colors = ButtonDefaults.buttonColors(containerColor = if (traccarOn) TacticalRed else NeonGreenDim, contentColor = White)
        ) {
            Text(if (traccarOn) "STOP TRACCAR" else "START TRACCAR", fontFamily = Mono, fontWeight = FontWeight.Bold)
        }
        InfoRow("Wysłane ramki", "$traccarSent", tag = "traccar_sent_count")
        InfoRow("Ostatnio", traccarLast)

        // --- SAVE ---
        Button(
            onClick = { saveAll() },
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp).height(52.dp).testTag("save_settings_button"),
            colors = ButtonDefaults.buttonColors(containerColor = NeonGreen, contentColor = CarbonBlack)
        ) {
            Text("ZAPISZ USTAWIENIA".translate(isEnglish), fontFamily = Mono, fontWeight = FontWeight.Bold)
        }

        // --- EVENT LOG ---
        HorizontalDivider(color = CarbonGray)
        SectionHeader("LOG ZDARZEŃ".translate(isEnglish))
        Column(Modifier.fillMaxWidth().background(CarbonDark).padding(6.dp).testTag("event_log")) {
            if (logs.isEmpty()) Text("---", color = MutedGray, fontFamily = Mono, fontSize = 10.sp)
            // At most the first 50 log lines are drawn. Colour is picked by tag in priority order,
            // so a line holding both "[TX]" and "[ERROR]" is red.
            logs.take(50).forEach { line ->
                val color = when {
                    line.contains("[ERROR]") -> TacticalRed
                    line.contains("[TX]") -> NeonGreen
                    line.contains("[MSG]") -> NeonCyan
                    else -> White
                }
                Text(line, color = color, fontFamily = Mono, fontSize = 10.sp)
            }
        }
        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Zawartość pliku (aprs_local_events.log):".translate(isEnglish), color = MutedGray, fontFamily = Mono, fontSize = 11.sp, modifier = Modifier.weight(1f))
            // Shares the log text through a plain-text send intent, with the file name as the
            // subject.
            IconButton(onClick = {
                try {
                    // The file content loaded by the caller is sent as the text itself, not as a
                    // file attachment.
                    val send = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_SUBJECT, "aprs_local_events.log")
                        putExtra(Intent.EXTRA_TEXT, logFileContent)
                    }
                    // The chooser lets the user pick the receiving app.
                    context.startActivity(Intent.createChooser(send, "aprs_local_events.log"))
                } catch (e: Exception) {
                    // If no activity can handle the intent, or starting it fails, the error is
                    // written to the event log instead of crashing.
                    AprsManager.logEvent("ERROR", "Nie można udostępnić pliku logów: ${e.message}")
                }
            }, modifier = Modifier.testTag("log_share_button"), content = shareIcon)
            // This delete icon and the Wyczyść button below both call onClearLogs.
            IconButton(onClick = onClearLogs, modifier = Modifier.testTag("log_delete_button"), content = deleteIcon)
        }
        // Only the last 20 000 characters of the file are drawn, keeping the newest entries. Empty
        // content shows "---".
        Text(
            logFileContent.takeLast(20_000).ifEmpty { "---" },
            color = NeonGreen, fontFamily = Mono, fontSize = 10.sp,
            modifier = Modifier.fillMaxWidth().border(1.dp, CarbonGray, RoundedCornerShape(4.dp)).background(CarbonDark).padding(6.dp).testTag("log_file_content")
        )
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Refresh asks the caller to reload the file content. This screen never reads the file
            // itself.
            OutlinedButton(onClick = onRefreshLogFile, modifier = Modifier.weight(1f).testTag("log_refresh_button")) {
                Text("Odśwież".translate(isEnglish), fontFamily = Mono)
            }
            OutlinedButton(onClick = onClearLogs, modifier = Modifier.weight(1f).testTag("log_clear_button")) {
                Text("Wyczyść".translate(isEnglish), fontFamily = Mono, color = TacticalRed)
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * BLE settings: scanning, a list of discovered devices to pick from, manual address, name and
 * digipath fields, and live status with a disconnect button. The field values are owned by the
 * caller through the change callbacks.
 */
@Composable
private fun BleSection(
    address: String,
    onAddressChange: (String) -> Unit,
    name: String,
    onNameChange: (String) -> Unit,
    digiPath: String,
    onDigiPathChange: (String) -> Unit
) {
    val context = LocalContext.current
    // Scan state, device list, status text and connection state are all collected from
    // BleKissManager.
    val scanning by BleKissManager.isScanning.collectAsState()
    val devices by BleKissManager.discoveredDevices.collectAsState()
    val status by BleKissManager.statusMessage.collectAsState()
    val state by BleKissManager.connectionState.collectAsState()

    // One spot shows either a STOP button or a SKANUJ BLE button, depending on whether a scan is
    // running.
    if (scanning) {
        OutlinedButton(onClick = { BleKissManager.stopScan() }, modifier = Modifier.fillMaxWidth().testTag("ble_stop_scan_button")) {
            Text("STOP", fontFamily = Mono, color = TacticalAmber)
        }
    } else {
        Button(onClick = { BleKissManager.startScan(context) }, modifier = Modifier.fillMaxWidth().testTag("ble_scan_button")) {
            Text("SKANUJ BLE", fontFamily = Mono, fontWeight = FontWeight.Bold)
        }
    }
    Column(Modifier.fillMaxWidth().background(CarbonDark).padding(4.dp).testTag("ble_device_list")) {
        if (devices.isEmpty()) noDevicesHint()
        // Tapping a device copies its address and name into the caller's drafts. Saving still
        // needs the main save button.
        devices.forEach { item ->
            Row(
                Modifier.fillMaxWidth().clickable { onAddressChange(item.address); onNameChange(item.name) }.padding(4.dp).testTag("ble_device_${item.address}"),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text(item.name, color = White, fontFamily = Mono, fontSize = 12.sp)
                    Text(item.address, color = MutedGray, fontFamily = Mono, fontSize = 10.sp)
                }
                // The radio-model badge appears for devices flagged as known radios, and the
                // paired badge for bonded ones. A device can show both.
                if (item.isKnownRadio) Box(Modifier.border(1.dp, NeonGreen, RoundedCornerShape(3.dp))) { radioModelTitle() }
                if (item.isBonded) Box(Modifier.padding(start = 3.dp).border(1.dp, MutedGray, RoundedCornerShape(3.dp))) { pairedLabel() }
                Text(" ${item.rssi} dBm", color = NeonCyan, fontFamily = Mono, fontSize = 10.sp)
            }
        }
    }
    // A MAC address typed by hand is upper-cased before it reaches the caller. Addresses picked
    // from the list are passed as reported.
    TacticalField(address, { onAddressChange(it.uppercase(Locale.US)) }, "settings_ble_mac_input", macAddressHint)
    TacticalField(name, onNameChange, "settings_ble_name_input", deviceNameLabel)
    TacticalField(digiPath, { onDigiPathChange(it.uppercase(Locale.US)) }, "settings_ble_digipath_input", bleDigipathLabel)
    // The status value is green only in the CONNECTED state and cyan in every other state.
    InfoRow("BLE", "${state.name}  $status", if (state == BleConnectionState.CONNECTED) NeonGreen else NeonCyan, tag = "ble_status")
    // The disconnect button is always shown and calls BleKissManager.disconnect whatever the
    // current state.
    Button(
        onClick = { BleKissManager.disconnect() },
        modifier = Modifier.fillMaxWidth().testTag("ble_disconnect_button"),
        colors = ButtonDefaults.buttonColors(containerColor = TacticalRed, contentColor = White),
        content = disconnectButtonLabel
    )
}

/**
 * Live readout of the AFSK modem: input level, DCD, packet counters, active audio route and the
 * last received packet, all collected from AudioAfskManager.
 */
@Composable
private fun AfskStatus() {
    val level by AudioAfskManager.inputLevelPercent.collectAsState()
    val dcd by AudioAfskManager.dcd.collectAsState()
    val rx by AudioAfskManager.rxPacketsCount.collectAsState()
    val tx by AudioAfskManager.txPacketsCount.collectAsState()
    val last by AudioAfskManager.lastRxPacket.collectAsState()
    val route by AudioAfskManager.activeAudioRoute.collectAsState()
    Text("INPUT $level %", color = MutedGray, fontFamily = Mono, fontSize = 11.sp, modifier = Modifier.padding(top = 6.dp))
    // The level is taken as a percentage, so it is divided by 100 for the 0..1 progress. Above 90
    // % the bar turns red.
    LinearProgressIndicator(
        progress = { level / 100f },
        modifier = Modifier.fillMaxWidth().testTag("afsk_input_level"),
        color = if (level > 90) TacticalRed else NeonGreen,
        trackColor = CarbonGray
    )
    // DCD shows ON in green and OFF in grey.
    InfoRow("DCD", if (dcd) "ON" else "OFF", if (dcd) NeonGreen else MutedGray)
    InfoRow("RX / TX", "$rx / $tx", tag = "afsk_counters")
    InfoRow("Audio", route, NeonCyan)
    // The last received packet is shown only once one has arrived.
    if (last.isNotBlank()) Text(last, color = White, fontFamily = Mono, fontSize = 10.sp)
}
