/*
 * Persists the tracker's settings in a private SharedPreferences file. Each property's getter
 * reads its key with a fallback default, and each setter writes it with edit().apply(). A few
 * getters derive their value (callsign with SSID, icon from the custom symbol, Traccar device id),
 * and some setters clamp or normalize their input. Per-callsign notification options and ringtones
 * use keys built from the uppercased, trimmed callsign. Five beaconing profiles live under
 * "profile_N_" keys: getProfile builds one from saved keys or from presets, saveProfile stores it,
 * and applyProfile copies it into the top-level keys that the plain properties read.
 */
package com.example

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale

/**
 * Keeps no state besides the preferences handle; every property reads the file on each access, so
 * a value written through one instance is seen by any other instance opened on the same file name
 * in the process.
 */
class SettingsManager(private val context: Context) {
    /**
     * MODE_PRIVATE limits the file to this app; all keys below, including the per-callsign and
     * per-profile ones, share this single file.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("aprs_settings", Context.MODE_PRIVATE)

    /**
     * Normalized on both write and read, so even a value stored some other way comes back
     * uppercase and trimmed; for example " sp1abc " reads as "SP1ABC". Locale.US keeps the case
     * mapping independent of the device language.
     */
    var callsign: String
        get() = prefs.getString("callsign", "")?.uppercase(Locale.US)?.trim() ?: ""
        set(value) {
            prefs.edit().putString("callsign", value.uppercase(Locale.US).trim()).apply()
        }

    /**
     * No range check on write and a default of 0; callsignWithSsid treats anything outside 1..15
     * as no SSID, while getProfile falls back to 9 when this key is absent.
     */
    var ssid: Int
        get() = prefs.getInt("ssid", 0)
        set(value) {
            prefs.edit().putInt("ssid", value).apply()
        }

    val callsignWithSsid: String
        get() {
            // Appends the SSID only for 1..15: callsign "SP1ABC" with ssid 9 gives "SP1ABC-9",
            // while ssid 0 or 16 gives plain "SP1ABC".
            return if (ssid in 1..15) "$callsign-$ssid" else callsign
        }

    var passcode: String
        get() = prefs.getString("passcode", "") ?: ""
        set(value) {
            prefs.edit().putString("passcode", value).apply()
        }

    var customPasscodeEnabled: Boolean
        get() = prefs.getBoolean("custom_passcode_enabled", false)
        set(value) {
            prefs.edit().putBoolean("custom_passcode_enabled", value).apply()
        }

    var server: String
        get() = prefs.getString("server", "rotate.aprs2.net") ?: "rotate.aprs2.net"
        set(value) {
            prefs.edit().putString("server", value).apply()
        }

    var port: Int
        get() = prefs.getInt("port", 14580)
        set(value) {
            prefs.edit().putInt("port", value).apply()
        }

    var iconTable: String
        get() {
            // While the custom symbol is on, the table comes from customSymbol and the stored
            // icon_table is ignored, although the setter still writes it.
            if (useCustomSymbol) {
                val custom = customSymbol
                // A pair such as "\v" yields table "\" and symbol "v"; characters past the second
                // are ignored.
                if (custom.length >= 2) {
                    return custom[0].toString()
                } else if (custom.length == 1) {
                    return "/"
                }
            }
            return prefs.getString("icon_table", "/") ?: "/"
        }
        set(value) {
            prefs.edit().putString("icon_table", value).apply()
        }

    var iconSymbol: String
        get() {
            // Mirrors iconTable's rules so the two always agree: "\v" gives "v", "x" gives "x",
            // and an empty custom value falls back to the stored icon_symbol.
            if (useCustomSymbol) {
                val custom = customSymbol
                if (custom.length >= 2) {
                    return custom[1].toString()
                } else if (custom.length == 1) {
                    return custom[0].toString()
                }
            }
            return prefs.getString("icon_symbol", ">") ?: ">"
        }
        set(value) {
            prefs.edit().putString("icon_symbol", value).apply()
        }

    var useCustomSymbol: Boolean
        get() = prefs.getBoolean("use_custom_symbol", false)
        set(value) {
            prefs.edit().putBoolean("use_custom_symbol", value).apply()
        }

    /**
     * Holds the table and symbol characters as one string that iconTable and iconSymbol split,
     * with "/v" used when unset.
     */
    var customSymbol: String
        get() = prefs.getString("custom_symbol", "/v") ?: "/v"
        set(value) {
            prefs.edit().putString("custom_symbol", value).apply()
        }

    var comment: String
        get() = prefs.getString("comment", "Active APRS Tracker") ?: "Active APRS Tracker"
        set(value) {
            prefs.edit().putString("comment", value).apply()
        }

    var mapFontSize: Float
        get() = prefs.getFloat("map_font_size", 12f)
        set(value) {
            prefs.edit().putFloat("map_font_size", value).apply()
        }

    var showSymbolsOnMap: Boolean
        get() = prefs.getBoolean("show_symbols_on_map", false)
        set(value) {
            prefs.edit().putBoolean("show_symbols_on_map", value).apply()
        }

    var mapTheme: String
        get() = prefs.getString("map_theme", "SYSTEMOWY") ?: "SYSTEMOWY"
        set(value) {
            prefs.edit().putString("map_theme", value).apply()
        }

    var language: String
        get() = prefs.getString("language", "POLSKI") ?: "POLSKI"
        set(value) {
            prefs.edit().putString("language", value).apply()
        }

    var updateInterval: Int
        get() = prefs.getInt("update_interval", 60)
        set(value) {
            prefs.edit().putInt("update_interval", value).apply()
        }

    /**
     * Stored as free text; besides the default string, the profile 4 preset writes
     * "SmartBeaconing", so any code comparing modes must match these exact strings.
     */
    var beaconMode: String
        get() = prefs.getString("beacon_mode", "STAŁY INTERWAŁ") ?: "STAŁY INTERWAŁ"
        set(value) {
            prefs.edit().putString("beacon_mode", value).apply()
        }

    var beaconDistance: Float
        get() = prefs.getFloat("beacon_distance", 5f)
        set(value) {
            prefs.edit().putFloat("beacon_distance", value).apply()
        }

    /**
     * The sb* SmartBeaconing values have no range checks here; the unsaved profile presets and the
     * profile 0 fallback use the same defaults as these getters.
     */
    var sbLowSpeed: Int
        get() = prefs.getInt("sb_low_speed", 8)
        set(value) {
            prefs.edit().putInt("sb_low_speed", value).apply()
        }

    var sbHighSpeed: Int
        get() = prefs.getInt("sb_high_speed", 100)
        set(value) {
            prefs.edit().putInt("sb_high_speed", value).apply()
        }

    var sbSlowRate: Int
        get() = prefs.getInt("sb_slow_rate", 1800)
        set(value) {
            prefs.edit().putInt("sb_slow_rate", value).apply()
        }

    var sbFastRate: Int
        get() = prefs.getInt("sb_fast_rate", 120)
        set(value) {
            prefs.edit().putInt("sb_fast_rate", value).apply()
        }

    var sbMinTurnAngle: Int
        get() = prefs.getInt("sb_min_turn_angle", 28)
        set(value) {
            prefs.edit().putInt("sb_min_turn_angle", value).apply()
        }

    var sbTurnSlope: Int
        get() = prefs.getInt("sb_turn_slope", 260)
        set(value) {
            prefs.edit().putInt("sb_turn_slope", value).apply()
        }

    var sbMinTurnTime: Int
        get() = prefs.getInt("sb_min_turn_time", 60)
        set(value) {
            prefs.edit().putInt("sb_min_turn_time", value).apply()
        }

    var filterRange: Int
        get() = prefs.getInt("filter_range", 50)
        set(value) {
            prefs.edit().putInt("filter_range", value).apply()
        }

    var listenOnly: Boolean
        get() = prefs.getBoolean("listen_only", false)
        set(value) {
            prefs.edit().putBoolean("listen_only", value).apply()
        }

    var sendSpeedCourse: Boolean
        get() = prefs.getBoolean("send_speed_course", false)
        set(value) {
            prefs.edit().putBoolean("send_speed_course", value).apply()
        }

    var sendAltitude: Boolean
        get() = prefs.getBoolean("send_altitude", false)
        set(value) {
            prefs.edit().putBoolean("send_altitude", value).apply()
        }

    var favoriteCallsigns: List<String>
        get() {
            // The list is stored as one comma-joined string, and an empty string means no
            // favorites.
            val stored = prefs.getString("favorite_callsigns", "") ?: ""
            // The empty check matters because splitting "" would produce a list holding one empty
            // entry rather than an empty list.
            return if (stored.isEmpty()) emptyList() else stored.split(",")
        }
        set(value) {
            // Writes the list as given, without normalizing or removing duplicates; an entry
            // containing a comma would come back split into two.
            prefs.edit().putString("favorite_callsigns", value.joinToString(",")).apply()
        }

    /**
     * Normalizes the callsign the same way as the callsign property, skips it if already present,
     * and writes only when the list actually changes.
     */
    fun addFavorite(callsign: String) {
        val list = favoriteCallsigns.toMutableList()
        val c = callsign.uppercase(Locale.US).trim()
        if (!list.contains(c)) {
            list.add(c)
            favoriteCallsigns = list
        }
    }

    /**
     * MutableList.remove drops only the first matching entry, and the list is rewritten even when
     * the callsign was not there.
     */
    fun removeFavorite(callsign: String) {
        val list = favoriteCallsigns.toMutableList()
        val c = callsign.uppercase(Locale.US).trim()
        list.remove(c)
        favoriteCallsigns = list
    }

    /**
     * Matching is on the normalized form, so "sp1abc " counts as a favorite if "SP1ABC" was added
     * through addFavorite.
     */
    fun isFavorite(callsign: String): Boolean {
        val c = callsign.uppercase(Locale.US).trim()
        return favoriteCallsigns.contains(c)
    }

    var keepScreenOn: Boolean
        get() = prefs.getBoolean("keep_screen_on", false)
        set(value) {
            prefs.edit().putBoolean("keep_screen_on", value).apply()
        }

    var isUdpEnabled: Boolean
        get() = prefs.getBoolean("is_udp_enabled", false)
        set(value) {
            prefs.edit().putBoolean("is_udp_enabled", value).apply()
        }

    /**
     * A plain string defaulting to "INTERNET (APRS-IS)"; applyProfile overwrites it, together with
     * the BLE, AFSK and KISS fields below, from the chosen profile.
     */
    var connectionType: String
        get() = prefs.getString("connection_type", "INTERNET (APRS-IS)") ?: "INTERNET (APRS-IS)"
        set(value) {
            prefs.edit().putString("connection_type", value).apply()
        }

    var bleDeviceAddress: String
        get() = prefs.getString("ble_device_address", "") ?: ""
        set(value) {
            prefs.edit().putString("ble_device_address", value).apply()
        }

    var bleDeviceName: String
        get() = prefs.getString("ble_device_name", "") ?: ""
        set(value) {
            prefs.edit().putString("ble_device_name", value).apply()
        }

    var bleDigiPath: String
        get() = prefs.getString("ble_digi_path", "WIDE1-1,WIDE2-1") ?: "WIDE1-1,WIDE2-1"
        set(value) {
            prefs.edit().putString("ble_digi_path", value).apply()
        }

    /**
     * Clamped on both read and write, so even an out-of-range stored value reads back inside
     * 10..1000: 5 becomes 10 and 2000 becomes 1000.
     */
    var afskTxDelayMs: Int
        get() = prefs.getInt("afsk_tx_delay_ms", 250).coerceIn(10, 1000)
        set(value) {
            prefs.edit().putInt("afsk_tx_delay_ms", value.coerceIn(10, 1000)).apply()
        }

    var afskAudioRouting: String
        get() = prefs.getString("afsk_audio_routing", "AUTO") ?: "AUTO"
        set(value) {
            prefs.edit().putString("afsk_audio_routing", value).apply()
        }

    var afskBluetoothDevice: String
        get() = prefs.getString("afsk_bluetooth_device", "") ?: ""
        set(value) {
            prefs.edit().putString("afsk_bluetooth_device", value).apply()
        }

    var afskDigiPath: String
        get() = prefs.getString("afsk_digi_path", "WIDE1-1,WIDE2-1") ?: "WIDE1-1,WIDE2-1"
        set(value) {
            prefs.edit().putString("afsk_digi_path", value).apply()
        }

    /**
     * Trimmed on both read and write, so stray spaces typed into a host field never reach the
     * stored or returned value.
     */
    var kissIpHost: String
        get() = prefs.getString("kiss_ip_host", "192.168.1.100")?.trim() ?: "192.168.1.100"
        set(value) {
            prefs.edit().putString("kiss_ip_host", value.trim()).apply()
        }

    var kissIpPort: Int
        get() = prefs.getInt("kiss_ip_port", 8001)
        set(value) {
            // The port is clamped to 1..65535 only on write; the getter returns whatever is
            // stored, for example 70000 written some other way.
            prefs.edit().putInt("kiss_ip_port", value.coerceIn(1, 65535)).apply()
        }

    var kissIpDigiPath: String
        get() = prefs.getString("kiss_ip_digipath", "WIDE1-1,WIDE2-1") ?: "WIDE1-1,WIDE2-1"
        set(value) {
            // The setter uppercases and trims the path, but the getter returns the stored text
            // unchanged.
            prefs.edit().putString("kiss_ip_digipath", value.uppercase(Locale.US).trim()).apply()
        }

    var globalNotificationsEnabled: Boolean
        get() = prefs.getBoolean("global_notifications_enabled", true)
        set(value) {
            prefs.edit().putBoolean("global_notifications_enabled", value).apply()
        }

    /**
     * Options are stored per callsign under "notif_opts_" plus the normalized callsign, so
     * "sp1abc" and "SP1ABC" share one entry.
     */
    fun getNotificationsForCallsign(callsign: String): Set<String> {
        val c = callsign.uppercase(Locale.US).trim()
        // The "BRAK" marker is both the default and the stored form of an empty selection, so an
        // unconfigured callsign reads as a one-element set holding "BRAK".
        val stored = prefs.getString("notif_opts_$c", "BRAK") ?: "BRAK"
        // Guards against an empty stored string, which split would turn into a set holding "".
        if (stored.isEmpty()) return setOf("BRAK")
        return stored.split(",").toSet()
    }

    fun setNotificationsForCallsign(callsign: String, opts: Set<String>) {
        val c = callsign.uppercase(Locale.US).trim()
        // An empty set is saved as "BRAK" so the getter never sees an empty string; a set that
        // contains "BRAK" alongside other options is stored as given.
        val joined = if (opts.isEmpty()) "BRAK" else opts.joinToString(",")
        prefs.edit().putString("notif_opts_$c", joined).apply()
    }

    /**
     * Returns an empty string when no ringtone was chosen for this callsign, and lookup uses the
     * same normalization as the notification options.
     */
    fun getNotificationRingtoneForCallsign(callsign: String): String {
        val c = callsign.uppercase(Locale.US).trim()
        return prefs.getString("notif_ringtone_$c", "") ?: ""
    }

    fun setNotificationRingtoneForCallsign(callsign: String, ringtoneUri: String) {
        val c = callsign.uppercase(Locale.US).trim()
        prefs.edit().putString("notif_ringtone_$c", ringtoneUri).apply()
    }

    // --- Radarowe Monitorowanie Znaków ---
    var radarMonitoredStations: Set<String>
        get() {
            // Stored as one comma-joined string; a blank value means no stations are monitored.
            val stored = prefs.getString("radar_monitored_stations", "") ?: ""
            // Entries are trimmed, uppercased and stripped of empties on read, so " sp1abc, ,SP2X"
            // yields {"SP1ABC", "SP2X"}.
            return if (stored.isBlank()) emptySet() else stored.split(",").map { it.trim().uppercase(Locale.US) }.filterNot { it.isEmpty() }.toSet()
        }
        set(value) {
            // Applies the same cleanup on write and removes duplicates through toSet, so the
            // stored string stays normalized.
            prefs.edit().putString("radar_monitored_stations", value.map { it.trim().uppercase(Locale.US) }.filterNot { it.isEmpty() }.toSet().joinToString(",")).apply()
        }

    fun isRadarMonitored(callsign: String): Boolean {
        val c = callsign.uppercase(Locale.US).trim()
        return radarMonitoredStations.contains(c)
    }

    /**
     * Flips monitoring for one normalized callsign and returns the new state: true when it was
     * just added, false when it was just removed.
     */
    fun toggleRadarMonitored(callsign: String): Boolean {
        val c = callsign.uppercase(Locale.US).trim()
        val current = radarMonitoredStations.toMutableSet()
        // remove returns true only if the callsign was present, so the negation is true exactly
        // when the callsign was absent and must be added.
        val isMonitored = !current.remove(c)
        if (isMonitored) {
            current.add(c)
        }
        radarMonitoredStations = current
        return isMonitored
    }

    var radarRangeMeters: Int
        get() = prefs.getInt("radar_range_meters", 1000)
        set(value) {
            // The lower bound of 10 is enforced only on write; the getter returns whatever is
            // stored.
            prefs.edit().putInt("radar_range_meters", value.coerceAtLeast(10)).apply()
        }

    var radarNotificationOptions: Set<String>
        get() {
            // Defaults to "DZWONEK,OKNO", a two-option set, when the key is absent.
            val stored = prefs.getString("radar_notif_opts", "DZWONEK,OKNO") ?: "DZWONEK,OKNO"
            // An empty stored string reads as the "BRAK" marker set, matching the per-callsign
            // options getter.
            if (stored.isEmpty()) return setOf("BRAK")
            return stored.split(",").toSet()
        }
        set(value) {
            // An empty set is written as "BRAK", mirroring setNotificationsForCallsign.
            val joined = if (value.isEmpty()) "BRAK" else value.joinToString(",")
            prefs.edit().putString("radar_notif_opts", joined).apply()
        }

    var radarNotificationRingtone: String
        get() = prefs.getString("radar_notif_ringtone", "") ?: ""
        set(value) {
            prefs.edit().putString("radar_notif_ringtone", value).apply()
        }

    var radarNotificationLimitCount: Int
        get() = prefs.getInt("radar_notif_limit_count", 3)
        set(value) {
            // Enforces at least one notification on write; the default of 3 applies only while the
            // key is unset.
            prefs.edit().putInt("radar_notif_limit_count", value.coerceAtLeast(1)).apply()
        }

    var radarNotificationResetSeconds: Int
        get() = prefs.getInt("radar_notif_reset_seconds", 300)
        set(value) {
            // The reset period is forced to at least 10 on write; the getter does not recheck it.
            prefs.edit().putInt("radar_notif_reset_seconds", value.coerceAtLeast(10)).apply()
        }

    // --- Ustawienia GPX ---
    var gpxDurationMinutes: Int
        get() = prefs.getInt("gpx_duration_minutes", 0)
        set(value) {
            // Negative durations are stored as 0, which is also the default.
            prefs.edit().putInt("gpx_duration_minutes", value.coerceAtLeast(0)).apply()
        }

    // --- Ustawienia Traccar ---
    var traccarDeviceId: String
        get() {
            // Only a missing or blank saved id is treated as unset.
            val saved = prefs.getString("traccar_device_id", "")
            // Until an id is saved, the device id follows the current callsign and SSID, so
            // "SP1ABC" with SSID 9 reports as "SP1ABC-9". Saving a blank id, which the setter
            // trims to "", returns to this fallback.
            return if (saved.isNullOrBlank()) callsignWithSsid else saved
        }
        set(value) {
            prefs.edit().putString("traccar_device_id", value.trim()).apply()
        }

    var traccarServerUrl: String
        get() {
            val saved = prefs.getString("traccar_server_url", "http://demo.traccar.org:5055")
            // A blank stored URL reads as the built-in default, so clearing the field restores it
            // instead of returning an empty URL.
            return if (saved.isNullOrBlank()) "http://demo.traccar.org:5055" else saved
        }
        set(value) {
            prefs.edit().putString("traccar_server_url", value.trim()).apply()
        }

    var traccarDistanceMeters: Int
        get() = prefs.getInt("traccar_distance_meters", 100)
        set(value) {
            // Values below 5 are stored as 5; the getter returns the stored value as is.
            prefs.edit().putInt("traccar_distance_meters", value.coerceAtLeast(5)).apply()
        }

    var traccarIntervalSeconds: Int
        get() = prefs.getInt("traccar_interval_seconds", 60)
        set(value) {
            // Values below 5 are stored as 5; the default of 60 applies only while the key is
            // unset.
            prefs.edit().putInt("traccar_interval_seconds", value.coerceAtLeast(5)).apply()
        }

    // --- Ustawienia wielu Profili Beaconingu ---
    var activeProfileIndex: Int
        get() = prefs.getInt("active_profile_index", 0).coerceIn(0, 4)
        set(value) {
            // Clamped on both read and write to the five profile slots, so a stored 7 reads as 4
            // and -1 is saved as 0.
            prefs.edit().putInt("active_profile_index", value.coerceIn(0, 4)).apply()
        }

    /**
     * Rebuilt from preferences on every access, so it shows saved profile data; after saveProfile
     * and before applyProfile it can differ from the top-level values.
     */
    val activeProfile: AprsProfile
        get() = getProfile(activeProfileIndex)

    /**
     * Builds profile `index` (clamped to 0..4) in one of three ways. An unsaved profile 0 mirrors
     * the top-level keys. An unsaved profile 1 to 4 gets a fixed preset. A saved profile reads its
     * "profile_N_" keys, and profile 0 falls back to the top-level ssid and connection keys for
     * any key that is missing.
     */
    fun getProfile(index: Int): AprsProfile {
        // Any index outside 0..4 maps to the nearest slot, so getProfile(9) returns profile 4.
        val idx = index.coerceIn(0, 4)
        val defaultName = "Profil ${idx + 1}"
        // Preset SSIDs are 6, 7 and 13 for indexes 1 to 3 and 9 for index 4; index 0 takes the
        // stored top-level ssid, or 9 if none is stored.
        val defaultSsid = when (idx) {
            0 -> prefs.getInt("ssid", 9)
            1 -> 6
            2 -> 7
            3 -> 13
            else -> 9
        }

        // The name key decides whether a profile counts as saved; saveProfile always writes it, so
        // after one save a profile is read only from its prefixed keys.
        if (!prefs.contains("profile_${idx}_name")) {
            return if (idx == 0) {
                // With no saved data, profile 0 reflects the current top-level settings. Its
                // connection fields are omitted here and so come from AprsProfile's own defaults,
                // not from the top-level connection keys.
                AprsProfile(
                    id = 0,
                    name = defaultName,
                    ssid = prefs.getInt("ssid", 9),
                    iconTable = prefs.getString("icon_table", "/") ?: "/",
                    iconSymbol = prefs.getString("icon_symbol", ">") ?: ">",
                    useCustomSymbol = prefs.getBoolean("use_custom_symbol", false),
                    customSymbol = prefs.getString("custom_symbol", "/v") ?: "/v",
                    comment = prefs.getString("comment", "Active APRS Tracker") ?: "Active APRS Tracker",
                    beaconMode = prefs.getString("beacon_mode", "STAŁY INTERWAŁ") ?: "STAŁY INTERWAŁ",
                    updateInterval = prefs.getInt("update_interval", 60),
                    beaconDistance = prefs.getFloat("beacon_distance", 5f),
                    sbLowSpeed = prefs.getInt("sb_low_speed", 8),
                    sbHighSpeed = prefs.getInt("sb_high_speed", 100),
                    sbSlowRate = prefs.getInt("sb_slow_rate", 1800),
                    sbFastRate = prefs.getInt("sb_fast_rate", 120),
                    sbMinTurnAngle = prefs.getInt("sb_min_turn_angle", 28),
                    sbTurnSlope = prefs.getInt("sb_turn_slope", 260),
                    sbMinTurnTime = prefs.getInt("sb_min_turn_time", 60),
                    filterRange = prefs.getInt("filter_range", 50),
                    sendSpeedCourse = prefs.getBoolean("send_speed_course", false),
                    sendAltitude = prefs.getBoolean("send_altitude", false)
                )
            } else {
                // Presets depend only on the index; for example index 2 gives symbol "[", a 30 s
                // interval, distance 1.0, filter range 20, and both speed/course and altitude
                // turned on.
                val iconSymbol = when (idx) {
                    1 -> "b" // Rower (Bicycle)
                    2 -> "[" // Pieszy
                    3 -> "_" // Stacja Pogodowa
                    else -> ">" // Samochód
                }
                val comment = when (idx) {
                    1 -> "APRS Rower"
                    2 -> "APRS Pieszy"
                    3 -> "APRS Stacja Pogodowa"
                    else -> "APRS Mobile"
                }
                // Only index 4 starts in "SmartBeaconing" mode; every other preset uses the
                // fixed-interval string.
                val beaconMode = if (idx == 4) "SmartBeaconing" else "STAŁY INTERWAŁ"
                val updateInterval = when (idx) {
                    1 -> 60
                    2 -> 30
                    3 -> 300
                    else -> 60
                }
                val beaconDistance = when (idx) {
                    1 -> 2.0f
                    2 -> 1.0f
                    3 -> 10.0f
                    else -> 5.0f
                }
                val filterRange = when (idx) {
                    1 -> 30
                    2 -> 20
                    3 -> 50
                    else -> 50
                }
                // Speed/course is on for presets 1, 2 and 4 and altitude for 2, 3 and 4, so only
                // preset 3 sends altitude without speed/course.
                val speedCourse = idx == 1 || idx == 2 || idx == 4
                val altitude = idx == 2 || idx == 3 || idx == 4

                // Preset profiles all use table "/", the custom symbol turned off, and the same
                // SmartBeaconing numbers as the top-level defaults; connection fields are left to
                // AprsProfile's defaults.
                AprsProfile(
                    id = idx,
                    name = defaultName,
                    ssid = defaultSsid,
                    iconTable = "/",
                    iconSymbol = iconSymbol,
                    useCustomSymbol = false,
                    customSymbol = "/v",
                    comment = comment,
                    beaconMode = beaconMode,
                    updateInterval = updateInterval,
                    beaconDistance = beaconDistance,
                    sbLowSpeed = 8,
                    sbHighSpeed = 100,
                    sbSlowRate = 1800,
                    sbFastRate = 120,
                    sbMinTurnAngle = 28,
                    sbTurnSlope = 260,
                    sbMinTurnTime = 60,
                    filterRange = filterRange,
                    sendSpeedCourse = speedCourse,
                    sendAltitude = altitude
                )
            }
        } else {
            // Any key missing from a saved profile falls back to a fixed default, not to the
            // preset for that index; profile 0 instead falls back to the matching top-level key
            // for ssid and connection settings. The tx delay is clamped to 10..1000 and the KISS
            // host is trimmed, as in the top-level getters.
            return AprsProfile(
                id = idx,
                name = prefs.getString("profile_${idx}_name", defaultName) ?: defaultName,
                ssid = prefs.getInt("profile_${idx}_ssid", if (idx == 0) prefs.getInt("ssid", 9) else defaultSsid),
                iconTable = prefs.getString("profile_${idx}_icon_table", "/") ?: "/",
                iconSymbol = prefs.getString("profile_${idx}_icon_symbol", ">") ?: ">",
                useCustomSymbol = prefs.getBoolean("profile_${idx}_use_custom_symbol", false),
                customSymbol = prefs.getString("profile_${idx}_custom_symbol", "/v") ?: "/v",
                comment = prefs.getString("profile_${idx}_comment", "Active APRS Tracker") ?: "Active APRS Tracker",
                beaconMode = prefs.getString("profile_${idx}_beacon_mode", "STAŁY INTERWAŁ") ?: "STAŁY INTERWAŁ",
                updateInterval = prefs.getInt("profile_${idx}_update_interval", 60),
                beaconDistance = prefs.getFloat("profile_${idx}_beacon_distance", 5f),
                sbLowSpeed = prefs.getInt("profile_${idx}_sb_low_speed", 8),
                sbHighSpeed = prefs.getInt("profile_${idx}_sb_high_speed", 100),
                sbSlowRate = prefs.getInt("profile_${idx}_sb_slow_rate", 1800),
                sbFastRate = prefs.getInt("profile_${idx}_sb_fast_rate", 120),
                sbMinTurnAngle = prefs.getInt("profile_${idx}_sb_min_turn_angle", 28),
                sbTurnSlope = prefs.getInt("profile_${idx}_sb_turn_slope", 260),
                sbMinTurnTime = prefs.getInt("profile_${idx}_sb_min_turn_time", 60),
                filterRange = prefs.getInt("profile_${idx}_filter_range", 50),
                sendSpeedCourse = prefs.getBoolean("profile_${idx}_send_speed_course", false),
                sendAltitude = prefs.getBoolean("profile_${idx}_send_altitude", false),
                connectionType = prefs.getString("profile_${idx}_connection_type", if (idx == 0) prefs.getString("connection_type", "INTERNET (APRS-IS)") else "INTERNET (APRS-IS)") ?: "INTERNET (APRS-IS)",
                bleDeviceAddress = prefs.getString("profile_${idx}_ble_device_address", if (idx == 0) prefs.getString("ble_device_address", "") else "") ?: "",
                bleDeviceName = prefs.getString("profile_${idx}_ble_device_name", if (idx == 0) prefs.getString("ble_device_name", "") else "") ?: "",
                bleDigiPath = prefs.getString("profile_${idx}_ble_digi_path", if (idx == 0) prefs.getString("ble_digi_path", "WIDE1-1,WIDE2-1") else "WIDE1-1,WIDE2-1") ?: "WIDE1-1,WIDE2-1",
                afskTxDelayMs = prefs.getInt("profile_${idx}_afsk_tx_delay_ms", if (idx == 0) prefs.getInt("afsk_tx_delay_ms", 250) else 250).coerceIn(10, 1000),
                afskAudioRouting = prefs.getString("profile_${idx}_afsk_audio_routing", if (idx == 0) prefs.getString("afsk_audio_routing", "AUTO") else "AUTO") ?: "AUTO",
                afskDigiPath = prefs.getString("profile_${idx}_afsk_digi_path", if (idx == 0) prefs.getString("afsk_digi_path", "WIDE1-1,WIDE2-1") else "WIDE1-1,WIDE2-1") ?: "WIDE1-1,WIDE2-1",
                kissIpHost = prefs.getString("profile_${idx}_kiss_ip_host", if (idx == 0) prefs.getString("kiss_ip_host", "192.168.1.100") else "192.168.1.100")?.trim() ?: "192.168.1.100",
                kissIpPort = prefs.getInt("profile_${idx}_kiss_ip_port", if (idx == 0) prefs.getInt("kiss_ip_port", 8001) else 8001),
                kissIpDigiPath = prefs.getString("profile_${idx}_kiss_ip_digipath", if (idx == 0) prefs.getString("kiss_ip_digipath", "WIDE1-1,WIDE2-1") else "WIDE1-1,WIDE2-1") ?: "WIDE1-1,WIDE2-1"
            )
        }
    }

    /**
     * Stores every field of the profile under its slot's prefixed keys. It changes neither the
     * active index nor the top-level keys; those change only when applyProfile copies the profile
     * over.
     */
    fun saveProfile(profile: AprsProfile) {
        // The slot comes from profile.id clamped to 0..4, so an id of 7 overwrites profile 4.
        val idx = profile.id.coerceIn(0, 4)
        val defaultName = "Profil ${idx + 1}"
        // A blank name is replaced by "Profil N", with N one more than the slot index, so "  " in
        // slot 2 becomes "Profil 3".
        val nameToSave = profile.name.trim().ifEmpty { defaultName }
        // All keys go through one editor and one apply, so the profile's keys change together in
        // memory; apply writes them to disk in the background.
        prefs.edit()
            .putString("profile_${idx}_name", nameToSave)
            .putInt("profile_${idx}_ssid", profile.ssid)
            .putString("profile_${idx}_icon_table", profile.iconTable)
            .putString("profile_${idx}_icon_symbol", profile.iconSymbol)
            .putBoolean("profile_${idx}_use_custom_symbol", profile.useCustomSymbol)
            .putString("profile_${idx}_custom_symbol", profile.customSymbol)
            .putString("profile_${idx}_comment", profile.comment)
            .putString("profile_${idx}_beacon_mode", profile.beaconMode)
            .putInt("profile_${idx}_update_interval", profile.updateInterval)
            .putFloat("profile_${idx}_beacon_distance", profile.beaconDistance)
            .putInt("profile_${idx}_sb_low_speed", profile.sbLowSpeed)
            .putInt("profile_${idx}_sb_high_speed", profile.sbHighSpeed)
            .putInt("profile_${idx}_sb_slow_rate", profile.sbSlowRate)
            .putInt("profile_${idx}_sb_fast_rate", profile.sbFastRate)
            .putInt("profile_${idx}_sb_min_turn_angle", profile.sbMinTurnAngle)
            .putInt("profile_${idx}_sb_turn_slope", profile.sbTurnSlope)
            .putInt("profile_${idx}_sb_min_turn_time", profile.sbMinTurnTime)
            .putInt("profile_${idx}_filter_range", profile.filterRange)
            .putBoolean("profile_${idx}_send_speed_course", profile.sendSpeedCourse)
            .putBoolean("profile_${idx}_send_altitude", profile.sendAltitude)
            .putString("profile_${idx}_connection_type", profile.connectionType)
            .putString("profile_${idx}_ble_device_address", profile.bleDeviceAddress)
            .putString("profile_${idx}_ble_device_name", profile.bleDeviceName)
            .putString("profile_${idx}_ble_digi_path", profile.bleDigiPath)
            .putInt("profile_${idx}_afsk_tx_delay_ms", profile.afskTxDelayMs)
            .putString("profile_${idx}_afsk_audio_routing", profile.afskAudioRouting)
            .putString("profile_${idx}_afsk_digi_path", profile.afskDigiPath)
            .putString("profile_${idx}_kiss_ip_host", profile.kissIpHost)
            .putInt("profile_${idx}_kiss_ip_port", profile.kissIpPort)
            .putString("profile_${idx}_kiss_ip_digipath", profile.kissIpDigiPath)
            .apply()
    }

    /**
     * Always returns five profiles, indexes 0 to 4, each built by getProfile at the time of the
     * call.
     */
    fun getAllProfiles(): List<AprsProfile> {
        return (0..4).map { getProfile(it) }
    }

    /**
     * Marks the profile active and copies its fields into the top-level keys that the plain
     * properties and callsignWithSsid read. The profile name is not copied, and the callsign is
     * not part of a profile.
     */
    fun applyProfile(index: Int) {
        val idx = index.coerceIn(0, 4)
        // The active index is stored first, and each assignment below goes through its property
        // setter, so every field is a separate edit().apply() that normalizes its value.
        activeProfileIndex = idx
        val p = getProfile(idx)
        // For an unsaved profile 0 with no stored ssid, getProfile yields 9, so this step writes 9
        // even though the ssid getter alone would have returned 0.
        ssid = p.ssid
        iconTable = p.iconTable
        iconSymbol = p.iconSymbol
        useCustomSymbol = p.useCustomSymbol
        customSymbol = p.customSymbol
        comment = p.comment
        beaconMode = p.beaconMode
        updateInterval = p.updateInterval
        beaconDistance = p.beaconDistance
        sbLowSpeed = p.sbLowSpeed
        sbHighSpeed = p.sbHighSpeed
        sbSlowRate = p.sbSlowRate
        sbFastRate = p.sbFastRate
        sbMinTurnAngle = p.sbMinTurnAngle
        sbTurnSlope = p.sbTurnSlope
        sbMinTurnTime = p.sbMinTurnTime
        filterRange = p.filterRange
        sendSpeedCourse = p.sendSpeedCourse
        sendAltitude = p.sendAltitude
        connectionType = p.connectionType
        bleDeviceAddress = p.bleDeviceAddress
        bleDeviceName = p.bleDeviceName
        bleDigiPath = p.bleDigiPath
        // Passes through the setter's 10..1000 clamp; likewise the KISS port below is clamped to
        // 1..65535 and the KISS digipath is uppercased and trimmed on the way in.
        afskTxDelayMs = p.afskTxDelayMs
        afskAudioRouting = p.afskAudioRouting
        afskDigiPath = p.afskDigiPath
        kissIpHost = p.kissIpHost
        kissIpPort = p.kissIpPort
        kissIpDigiPath = p.kissIpDigiPath
    }

    companion object {
        /**
         * Eleven labelled symbol choices, all in the "/" table, each pairing a table character
         * with a symbol character as iconTable and iconSymbol use them.
         */
        val APRS_SYMBOLS = listOf(
            AprsSymbol("Dom", "/", "y"),
            AprsSymbol("Samochód", "/", ">"),
            AprsSymbol("Rower", "/", "b"),
            AprsSymbol("Biegacz", "/", "["),
            AprsSymbol("Jeździec", "/", "e"),
            AprsSymbol("Motocyklista", "/", "<"),
            AprsSymbol("Ciężarówka", "/", "u"),
            AprsSymbol("Van", "/", "v"),
            AprsSymbol("Łódka", "/", "s"),
            AprsSymbol("Telefon", "/", "$"),
            AprsSymbol("Stacja Pogodowa (WX)", "/", "_")
        )
    }
}
