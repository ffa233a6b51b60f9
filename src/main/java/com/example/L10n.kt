/*
 * Translates user-interface strings from Polish to English by looking them up in a fixed in-memory
 * dictionary, and leaves the text as it is when English is not requested. The object holds the
 * dictionary and a single lookup routine. The top-level String extension lets callers write
 * text.translate(flag) and hands straight to that routine. The lookup first tries the whole
 * trimmed text as a key, then the first key the text starts with, and otherwise returns the input.
 * There is no mutable state, so calls can be made in any order and from any thread. The file-level
 * JvmName makes Java callers reach the extension as a static method of class L10nKt.
 */
@file:JvmName("L10nKt")

package com.example

/**
 * Stateless singleton. Its only member that callers can reach is translate, and every call reads
 * the same read-only map.
 */
object L10n {
    /**
     * Keys are exact Polish strings, matched case-sensitively. Accents, case and punctuation such
     * as a trailing colon all count. mapOf keeps entries in insertion order, and the prefix search
     * in translate depends on that order. When a key appears twice, as "Mapa" does, the later
     * value replaces the earlier one, but the key keeps its first position.
     */
    private val dictionary = mapOf(
        // Menu nawigacyjne i zakładki
        "Mapa" to "Map",
        "Stacje" to "Stations",
        "Opcje" to "Settings",

        // Opcje
        "ZNAK" to "CALLSIGN",
        "Interwał:" to "Interval:",
        "tylko nasłuch" to "listen only",
        "następna za:" to "next in:",
        "Ikona APRS:" to "APRS Icon:",
        "Komentarz:" to "Comment:",
        "DOMYŚLNY" to "DEFAULT",
        "INFORMACJE O PROGRAMIE" to "ABOUT TRACKER",
        "Informacje o programie" to "About Active APRS Tracker",
        "email: author@aprs-tracker.example" to "email: author@aprs-tracker.example",
        "Podczas kodowania programu nie spalił się żaden tranzystor" to "No transistors were harmed during program coding",
        "OK" to "OK",
        "Włącz" to "On",
        "Wyłącz" to "Off",

        // Stacje
        "Szerokość (Lat)" to "Latitude (Lat)",
        "Długość (Lon)" to "Longitude (Lon)",
        "Wysokość" to "Altitude",
        "Kurs" to "Course",
        "Prędkość" to "Speed",
        "Satelity" to "Satellites",
        "Precyzja (HDOP)" to "Precision (HDOP)",
        "Lokator grid" to "Grid Locator",
        "W widoku" to "In view",
        "DATA UTC" to "UTC DATE",
        "CZAS UTC" to "UTC TIME",
        "DATA LOKALNA" to "LOCAL DATE",
        "CZAS LOKALNY" to "LOCAL TIME",
        "WSCHÓD SŁOŃCA" to "SUNRISE",
        "ZACHÓD SŁOŃCA" to "SUNSET",
        "ŁĄCZENIE..." to "CONNECTING...",
        "OFFLINE" to "OFFLINE",
        "ONLINE (APRS-IS)" to "ONLINE (APRS-IS)",
        "SZCZEGÓŁY SYGNAŁU GPS / GNSS" to "GPS / GNSS SIGNAL DETAILS",
        "WIDOK SKYPLOT SATELITÓW" to "SATELLITE SKYPLOT VIEW",
        "POZIOM SYGNAŁU SATELITÓW (CNR)" to "SATELLITE SIGNAL STATUS (CNR)",
        "ZEGAR SŁONECZNY I CZASOWY (LOCAL/UTC)" to "SOLAR AND TIME REGISTRAR (LOCAL/UTC)",
        "DANE GEOLOKACYJNE GPS" to "GPS LOCATION DATA",
        "Dane lokalizacyjne GPS" to "GPS Location Data",

        // Ikony
        "Dom" to "Home",
        "Samochód" to "Car",
        "Rower" to "Bicycle",
        "Biegacz" to "Runner",
        "Jeździec" to "Horse Rider",
        "Motocyklista" to "Motorcyclist",
        "Ciężarówka" to "Truck",
        "Van" to "Van",
        "Łódka" to "Boat",
        "Telefon" to "Phone",
        "Stacja Pogodowa (WX)" to "Weather Station (WX)",

        // Mapa
        "Szukaj stacji..." to "Search stations...",
        "Pokaż tylko ulubione" to "Show only favorites",
        "Warstwy mapy" to "Map layers",
        "Ciemny" to "Dark",
        "Jasny" to "Light",
        "Satelita" to "Satellite",
        "Teren" to "Terrain",
        "Wyszukaj..." to "Search...",
        "APRS" to "APRS",
        "GPS/Kierunek" to "GPS/Heading",
        "Pomiary" to "Measures",

        // Stacje View Filters
        "Sortuj według:" to "Sort by:",
        "CZAS" to "TIME",
        "DYSTANS" to "DISTANCE",
        "ZNAK A-Z" to "CALLSIGN A-Z",
        "Szybkie filtrowanie stacji..." to "Fast station filtering...",
        "Aktywne stacje" to "Active Stations",
        "Ulubione" to "Favorites",
        "Wszystkie" to "All",
        "Zamknij" to "Close",
        "Wyślij wiadomość" to "Send Message",
        "NAMIERZ" to "LOCK ON",

        // Szczegóły pozycji
        "Namiar" to "Bearing",
        "Wysokość:" to "Altitude:",
        "Prędkość:" to "Speed:",
        "Ostatnia aktywność:" to "Last activity:",
        "Komentarz/Opis:" to "Comment/Description:",
        "Brak podanych współrzędnych" to "No coordinates provided",
        "Szczegóły stacji" to "Station details",
        "Wstrzymaj odświeżanie" to "Pause refresh",
        "Wznów odświeżanie" to "Resume refresh",
        "DYSTANS DO STACJI" to "DISTANCE",
        "KURS NA STACJĘ (AZYMUT)" to "AZIMUTH",
        "ULUBIONE" to "FAVORITES",
        "WIADOMOŚĆ" to "MESSAGE",
        "NAWIGUJ W GOOGLE MAPS" to "NAVIGATE IN GOOGLE MAPS",
        "POMIARY I TELEMETRIA" to "MEASUREMENTS & TELEMETRY",
        "SUROWA RAMKA APRS (RAW PACKET)" to "RAW APRS PACKET",
        "POWRÓT" to "RETURN",
        "MAPA" to "MAPS",
        "Mapa" to "Map",
        "DANE GEOGRAFICZNE I STATUS" to "GEOGRAPHIC DATA AND STATUS",
        "Dane geograficzne i status" to "Geographic Data and Status",
        "NAMIERZANIE STACJI" to "LOCATING THE STATION",
        "Namierzanie stacji" to "Locating the station",

        // Wiadomości
        "Znak odbiorcy" to "Recipient callsign",
        "np. SP9ABC-9" to "e.g. SP9ABC-9",
        "Wiadomość" to "Message",
        "Wpisz tekst (max 160 znaków)..." to "Type message (max 160 characters)...",
        "WYŚLIJ" to "SEND",
        "Historia wiadomości" to "Message history",
        "Wyczyść wszystko" to "Clear all",
        "Brak historii wiadomości." to "No message history.",
        "Wpisz odbiorcę i treść" to "Enter recipient and message content",
        "NOWA WIADOMOŚĆ APRS TEXT" to "NEW APRS TEXT MESSAGE",
        "WYŚLIJ RAMKĘ TEKSTOWĄ" to "SEND TEXT PACKET",
        "LOG WIADOMOŚCI (SESJA):" to "MESSAGE LOG (SESSION):",
        "Brak odebranych lub wysłanych wiadomości." to "No received or sent messages.",

        // Ustawienia
        "USTAWIENIA STACJI APRS" to "APRS STATION CONFIGURATION",
        "NAZWA / ZNAK WYWOŁAWCZY" to "STATION / CALLSIGN",
        "Znak krótkofalarski (Callsign)" to "Amateur Radio Callsign",
        "SSID" to "SSID",
        "Wyróżnik SSID APRS" to "APRS SSID Extension",
        "Brak (Bez wyróżnika)" to "None (No SSID)",
        "KOD PASSCODE" to "PASSCODE",
        "Hasło serwera APRS-IS" to "APRS-IS Server Passcode",
        "Generuj" to "Generate",
        "Używaj własnego kodu passcode" to "Use custom passcode",
        "PROFILE" to "PROFILES",
        "Profil:" to "Profile:",
        "Profil" to "Profile",
        "Nazwa profilu" to "Profile Name",
        "Wyróżnik SSID APRS profilu" to "Profile APRS SSID Extension",
        "Wybierz profil" to "Select profile",
        "Wybierz profil stacji lub edytuj jego konfigurację" to "Select station profile or edit configuration",
        "PARAMETRY POZYCJI (BEACON)" to "POSITION PARAMETERS (BEACON)",
        "Ikona stacji (APRS Symbol)" to "Station Icon (APRS Symbol)",
        "Własny symbol APRS" to "Custom APRS Symbol",
        "Włącz aby użyć własnego wpisanego poniżej zamiast z listy" to "Enable to use custom symbol entered below instead of the list",
        "Dowolny inny symbol APRS (np. /v)" to "Any other APRS symbol (e.g. /v)",
        "Komentarz / Opis stacji" to "Comment / Station description",
        "TRYB WYSYŁANIA BIEŻĄCEJ POZYCJI" to "CURRENT POSITION BEACON MODE",
        "STAŁY INTERWAŁ" to "CONSTANT INTERVAL",
        "Stały interwał wysyłania (sekundy)" to "Constant send interval (seconds)",
        "PARAMETRY SMARTBEACONING" to "SMARTBEACONING PARAMETERS",
        "Minimalna prędkość - Low Speed (km/h)" to "Minimum speed - Low Speed (km/h)",
        "Maksymalna prędkość - High Speed (km/h)" to "Maximum speed - High Speed (km/h)",
        "Wolny interwał - Slow Rate (sekundy)" to "Slow rate - Slow Rate (seconds)",
        "Szybki interwał - Fast Rate (sekundy)" to "Fast rate - Fast Rate (seconds)",
        "Minimalny kąt zakrętu - Min Turn Angle (°)" to "Minimum turn angle - Min Turn Angle (°)",
        "Nachylenie zakrętu - Turn Slope" to "Turn slope - Turn Slope",
        "Minimalny odstęp zakrętów - Min Turn Time (sek.)" to "Minimum turn interval - Min Turn Time (sec.)",
        "Zasięg odbierania stacji z APRS-IS (km)" to "Stations RX range from APRS-IS (km)",
        "Wysyłaj prędkość i kierunek" to "Send speed and heading",
        "Wysyłaj wysokość" to "Send altitude",
        "Wyszukuje pozycje stacji w zdefiniowanym promieniu od Twojej pozycji" to "Searches for station positions within a defined radius from your position",
        "Opcje lokalne nadajnika" to "Local transmitter options",
        "Zalecane do śledzenia ruchu" to "Recommended for movement tracking",
        "Zalecane dla profilaków wysokościowych" to "Recommended for altitude profiles",
        "WYŚWIETLANIE" to "DISPLAY",
        "Wstrzymanie uśpienia ekranu" to "Prevent screen sleep",
        "Zapobiega wygaszaniu ekranu podczas działania aplikacji" to "Prevents the screen from turning off while the app is active",
        "PŁYNNA WIELKOŚĆ CZCIONKI NA MAPIE" to "DYNAMIC MAP FONT SIZE",
        "Symbole stacji zamiast kropki na mapie" to "Show station symbols on map",
        "Wyświetla ikony symboli stacji pod opisem zamiast kropki" to "Displays station symbols below the callsign box instead of a dot",
        "POŁĄCZENIE" to "CONNECTION",
        "Typ połączenia z siecią APRS" to "APRS network connection type",
        "INTERNET (APRS-IS)" to "INTERNET (APRS-IS)",
        "INNE USTAWIENIA" to "OTHER SETTINGS",
        "APARATURA NAWIGACYJNA" to "NAVIGATION APPARATUS",
        "Wbudowany moduł APRS do określania właściwego namiaru na stacje bazuje na czujniku pola magnetycznego (magnetometrze). Aby uzyskać precyzyjne odczyty kierunku, zwłaszcza w bliskości źródeł zakłóceń elektromagnetycznych, zaleca się okresową kalibrację sensora." to "The built-in APRS module for determining the correct heading to stations is based on a magnetic field sensor (magnetometer). In order to obtain precise direction readings, especially in proximity to sources of electromagnetic interference, periodic calibration of the sensor is recommended.",
        "KALIBRACJA CZUJNIKA KOMPASU" to "COMPASS SENSOR CALIBRATION",

        // Log Zdarzeń
        "LOG ZDARZEŃ" to "EVENT LOG",
        "Zawartość pliku (aprs_local_events.log):" to "File content (aprs_local_events.log):",
        "Odśwież" to "Refresh",
        "Wyczyść" to "Clear",
        "ZAPISZ USTAWIENIA" to "SAVE SETTINGS",

        // Kalibracja
        "KALIBRACJA CZUJNIKA POLA MAGNETYCZNEGO (KOMPASU)" to "MAGNETIC FIELD SENSOR (COMPASS) CALIBRATION",
        "status kalibracji" to "calibration status",
        "Niedostępny (brak sensora)" to "Unavailable (no sensor)",
        "Umiarkowana" to "Moderate",
        "Wysoka" to "High",
        "Niska" to "Low",
        "Bardzo wysoka" to "Very High",
        "JAK KALIBROWAĆ?" to "HOW TO CALIBRATE?",
        "Aby skalibrować wbudowany magnetometr:" to "To calibrate the built-in magnetometer:",
        "1. Wyjdź na otwartą przestrzeń (z dala od metalowych konstrukcji i zakłóceń)." to "1. Go out into an open space (away from metal structures and electromagnetic interference).",
        "2. Wykonaj telefonem w powietrzu płynny ruch przypominający cyfrę '8' (ósemkę) kilkukrotnie zmieniając orientację." to "2. Perform a smooth figure-eight '8' motion in the air with the phone, changing its orientation multiple times.",
        "3. Obserwuj status dokładności powyżej. Gdy zmieni się na zielony (Wysoka / Bardzo wysoka), możesz zamknąć okno." to "3. Monitor the accuracy status above. When it changes to green (High / Very High), you can close the window.",
        "DOKŁADNOŚĆ CZUJNIKA" to "SENSOR ACCURACY",
        "Wróć" to "Back",
        "ZAKOŃCZ KALIBRACJĘ" to "FINISH CALIBRATION"
    )

    /**
     * Takes one of three paths: a full match on the trimmed text, then a match on a leading key,
     * then the input unchanged. For example, "Kurs" gives "Course", "Wysokość: 120 m" gives
     * "Altitude: 120 m" by prefix, and "xyz" stays "xyz".
     */
    fun translate(polishText: String, isEnglish: Boolean): String {
        // In Polish mode even surrounding whitespace is kept exactly, because the input is
        // returned before any trimming.
        if (!isEnglish) return polishText
        
        // Trimming lets padded labels such as " Kurs " still find their key. The code after this
        // restores some of that padding for full matches only.
        val trimmed = polishText.trim()
        // A full match on the trimmed text is tried before any prefix search. Because of that,
        // "ZNAK A-Z" maps to "CALLSIGN A-Z" and is not caught by the shorter key "ZNAK".
        val exactMatch = dictionary[trimmed]
        if (exactMatch != null) {
            // Restores at most one leading space, however much whitespace was trimmed. Leading
            // tabs or newlines are dropped.
            val leadingSpace = if (polishText.startsWith(" ")) " " else ""
            // A colon is appended only when the input ends with ':' and the English value does
            // not. If the input ends in ": ", endsWith(":") is false, so no colon is added here;
            // the trailing space is restored on the next line instead.
            val colonSuffix = if (polishText.endsWith(":") && !exactMatch.endsWith(":")) ":" else ""
            // As with the leading side, one space is put back. For example, " Kurs " returns "
            // Course ".
            val trailingSpace = if (polishText.endsWith(" ")) " " else ""
            return leadingSpace + exactMatch + colonSuffix + trailingSpace
        }

        // Dopasowanie po początku tekstu; reszta tekstu zostaje bez tłumaczenia
        val match = dictionary.entries.find { trimmed.startsWith(it.key) }
        // find returns the first entry in dictionary order whose key starts the text, not the
        // longest such key. For "Wysokość: 120 m", the key "Wysokość" comes before "Wysokość:", so
        // it wins and the colon stays in the untranslated remainder. Empty or blank input reaches
        // this point and matches no key.
        if (match != null) {
            // The remainder is the trimmed text after the key, with no translation. Outer
            // whitespace from the input is not restored on this path. For example, "Profil: A"
            // matches "Profil:" first and gives "Profile: A".
            return match.value + trimmed.substring(match.key.length)
        }

        // When nothing matches, the original string is returned untouched, including any
        // whitespace it had.
        return polishText
    }
}

/**
 * Lets call sites chain translation onto a string literal. The result is whatever L10n.translate
 * returns for this receiver and flag.
 */
fun String.translate(isEnglish: Boolean): String {
    return L10n.translate(this, isEnglish)
}
