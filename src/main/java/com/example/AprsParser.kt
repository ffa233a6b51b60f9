/*
 * Turns APRS-IS text lines into station positions and messages, and builds the pieces a client
 * sends back: an uncompressed position payload and the APRS-IS passcode. parsePosition is the
 * entry point for position packets. It cleans the sender with sanitizeSenderCallsign and tries the
 * uncompressed latitude/longitude pattern. Only if that pattern does not match does it fall back
 * to parseCompressedPosition and then parseMicEPosition. The uncompressed and compressed paths
 * pass their comment text to parseWeather. The object holds no mutable state, and the four packet
 * parsers catch any exception, log it and return null, so a malformed line gives null instead of
 * throwing.
 */
package com.example

import android.util.Log
import java.util.Locale
import kotlin.math.pow

object AprsParser {
    private const val TAG = "AprsParser"

    /**
     * Czyści i ujednolica wywołanie (usuwa etykiety w nawiasach kwadratowych oraz błędny prefiks "0"/"O").
     */
    fun sanitizeSenderCallsign(rawSender: String): String {
        // Trimming and uppercasing first makes all later prefix checks case-insensitive, e.g. "
        // s0sp1abc " becomes "S0SP1ABC" before step 3 sees it.
        var cleaned = rawSender.trim().uppercase()
        
        // 1. Usuń etykiety jak [Backup], [Test], [Note]
        if (cleaned.startsWith("[")) {
            // If no closing bracket exists, substringAfter returns the whole string, so an
            // unterminated "[Test SP1ABC" is left as it is; "[Test] SP1ABC" becomes "SP1ABC".
            cleaned = cleaned.substringAfter("]").trim()
        }

        // 2. Usuń krótkie etykiety (do 3 znaków) przed ':'
        if (cleaned.contains(":") && cleaned.substringBefore(":").length <= 3) {
            // The label may also be empty, e.g. "TX: SP1ABC" and ":SP1ABC" both become "SP1ABC"; a
            // longer part before the colon, such as a real callsign, is kept.
            cleaned = cleaned.substringAfter(":").trim()
        }

        // 3. Usuń błędny prefiks z zerem lub literą O
        // np. "S0SP" -> "SP", "SOSP" -> "SP", "S0SQ" -> "SQ", "S0SR" -> "SR"
        if ((cleaned.startsWith("S0SP") || cleaned.startsWith("SOSP") ||
             cleaned.startsWith("S0SQ") || cleaned.startsWith("SOSQ") ||
             cleaned.startsWith("S0SR") || cleaned.startsWith("SOSR")) && cleaned.length >= 6) {
            // Dropping two characters removes the "S0"/"SO" in front, e.g. "S0SP1ABC" -> "SP1ABC";
            // the length check keeps a bare "S0SP" unchanged.
            cleaned = cleaned.substring(2)
        }

        // 4. Recovery błędnych wywołań amatorskich zaczynających się na "0" lub "O" zamiast prefiksu
        if ((cleaned.startsWith("0") || cleaned.startsWith("O")) && cleaned.length >= 4) {
            // The length of at least 4 guarantees this remainder has at least 3 characters, so the
            // indexes 0..2 read below are in range.
            val potentialCallsignWithoutZero = cleaned.substring(1)
            
            // Reszta po wycięciu pierwszego znaku ma postać litera-litera-cyfra albo zaczyna się od SR/SP/SQ/SN
            val potentialBaseCall = potentialCallsignWithoutZero.substringBefore("-")
            if ((potentialBaseCall.length in 3..6) && 
                potentialCallsignWithoutZero[0].isLetter() && 
                potentialCallsignWithoutZero[1].isLetter() && 
                potentialCallsignWithoutZero[2].isDigit()) {
                // Example: "0SP1ABC" -> remainder "SP1ABC", base length 6, letter-letter-digit, so
                // the leading zero is dropped.
                cleaned = potentialCallsignWithoutZero
            } else if (potentialCallsignWithoutZero.startsWith("SR") || 
                       potentialCallsignWithoutZero.startsWith("SP") || 
                       potentialCallsignWithoutZero.startsWith("SQ") ||
                       potentialCallsignWithoutZero.startsWith("SN")) {
                // Catches remainders that fail the shape test, e.g. "OSR-1" -> remainder "SR-1"
                // whose base "SR" is only 2 long, yet it starts with SR and becomes "SR-1".
                cleaned = potentialCallsignWithoutZero
            }
        }

        // Input that matches none of the steps comes back only trimmed and uppercased.
        return cleaned
    }

    /**
     * Obcina komentarz na pierwszym niedozwolonym znaku spoza ASCII (z wyjątkiem polskich liter i kilku symboli).
     */
    fun sanitizeComment(text: String): String {
        // Dozwolone polskie znaki diakrytyczne i symbole
        val polishChars = "ąćęłńóśźżĄĆĘŁŃÓŚŹŻ°²³µ"
        
        // Pomiń wszystko od pierwszego znaku spoza ASCII, który nie jest dozwolony
        val cutoffIndex = text.indexOfFirst { char ->
            char.code > 126 && char !in polishChars
        }
        
        // Only characters above code 126 count, so control characters below 32 are kept; "Temp
        // 20°C €abc" is cut before the euro sign and trimmed to "Temp 20°C".
        return if (cutoffIndex != -1) {
            text.substring(0, cutoffIndex).trim()
        } else {
            text.trim()
        }
    }

    /**
     * Parsuje standardowy pakiet, w tym precyzyjne pozycje Uncompressed APRS.
     */
    fun parsePosition(rawLine: String): AprsStation? {
        try {
            // Wyodrębnij nadawcę i wyrównaj wywołanie
            if (!rawLine.contains(">") || rawLine.startsWith("#")) return null
            // The sender is everything before the first '>', cleaned so that the prefix and label
            // variants compare equal.
            val sender = sanitizeSenderCallsign(rawLine.substringBefore(">"))
            
            // Odrzuć nieprawidłowe wywołania
            val baseSender = sender.substringBefore("-").trim()
            // Length limits apply to the base callsign without its SSID, so "SP1ABC-15" is judged
            // by "SP1ABC".
            if (baseSender.length < 2 || baseSender.length > 7) return null
            // Rejects all-digit senders such as "12345".
            if (!baseSender.any { it.isLetter() }) return null
            // A leading zero that step 4 of sanitizeSenderCallsign could not recover is treated as
            // an invalid callsign.
            if (baseSender.startsWith("0")) return null

            // The payload starts after the first ':' in the whole line; with no ':' the default
            // empty string makes the next check reject the line.
            val payloadStart = rawLine.substringAfter(":", "")
            // A payload starting with ':' is the message format, left to parseMessage.
            if (payloadStart.isEmpty() || payloadStart.startsWith(":")) return null
            
            // Standardowa uncompressed APRS location regex
            val regex = Regex("(\\d{2})(\\d{2}(?:\\.\\d+)?)\\s*([NS])(.)(\\d{2,3})(\\d{2}(?:\\.\\d+)?)\\s*([EW])(.)(.*)")
            val match = regex.find(payloadStart)

            // When no uncompressed position is found, compressed is tried before Mic-E.
            if (match == null) {
                // Spróbuj dekodować Compressed Position (Base-91)
                val compressedStation = parseCompressedPosition(rawLine, payloadStart, sender)
                if (compressedStation != null) return compressedStation

                // Spróbuj dekodować Mic-E Position
                return parseMicEPosition(rawLine, sender)
            }

            // The nine groups are: latitude degrees and minutes, hemisphere, symbol table,
            // longitude degrees and minutes, hemisphere, symbol code and the rest as the comment.
            val (latDegStr, latMinStr, latHem, tableChar, lonDegStr, lonMinStr, lonHem, symbolChar, commentField) = match.destructured

            val latDeg = latDegStr.toDoubleOrNull() ?: return null
            val latMin = latMinStr.toDoubleOrNull() ?: return null
            // Degrees plus minutes over 60, e.g. 52 + 13.45 / 60 = 52.22417.
            var latitude = latDeg + latMin / 60.0
            if (latHem == "S") latitude = -latitude

            val lonDeg = lonDegStr.toDoubleOrNull() ?: return null
            val lonMin = lonMinStr.toDoubleOrNull() ?: return null
            // Same conversion for longitude, e.g. 21 + 0.12 / 60 = 21.002; W makes it negative on
            // the next line.
            var longitude = lonDeg + lonMin / 60.0
            if (lonHem == "W") longitude = -longitude

            // Symbol is stored as two characters, table first, e.g. "/>".
            val symbol = "$tableChar$symbolChar"
            val rawComment = sanitizeComment(commentField)
            var cleanComment = rawComment
            var course: Int? = null
            var speed: Double? = null

            // Jeżeli to nie jest stacja pogodowa, szukaj kursu i prędkości APRS (CCC/SSS)
            if (symbolChar != "_") {
                // A comment starting with "088/036rest" gives course 88, speed 36.0 and the
                // comment "rest".
                val courseSpeedRegex = """^(\d{3})/(\d{3})(.*)""".toRegex()
                val courseSpeedMatch = courseSpeedRegex.find(rawComment)
                if (courseSpeedMatch != null) {
                    course = courseSpeedMatch.groupValues[1].toIntOrNull()
                    speed = courseSpeedMatch.groupValues[2].toDoubleOrNull()
                    cleanComment = sanitizeComment(courseSpeedMatch.groupValues[3])
                }
            }

            // Weather is read from the comment that still contains any leading CCC/SSS, so when
            // parseWeather treats the text as weather it may read those digits as wind direction
            // and speed.
            val weather = parseWeather(rawComment, symbol)

            return AprsStation(
                callsign = sender,
                latitude = latitude,
                longitude = longitude,
                symbol = symbol,
                comment = cleanComment,
                course = course,
                speedKnots = speed,
                weather = weather,
                rawPacket = rawLine
            )
        } catch (e: Exception) {
            // Any unexpected exception is logged with the raw line and the packet is dropped.
            Log.e(TAG, "Error parsing position from: $rawLine", e)
            return null
        }
    }

    /**
     * Sprawdza, czy blok 13 znaków przypomina APRS Compressed Position Block w Base-91.
     * Format: / (Table) {Lat: 4 chars} {Lon: 4 chars} (Symbol: 1 char) {c: 1 char} {s: 1 char} {T: 1 char}
     */
    private fun isCompressedBlock(block: String): Boolean {
        // The block is the table character, 4 latitude and 4 longitude characters, then symbol, c,
        // s and T.
        if (block.length != 13) return false
        
        // Identyfikator tablicy nie może być cyfrą
        val tableChar = block[0]
        // An uncompressed position starts with latitude digits in this place, so a digit here
        // rules the block out.
        if (tableChar.isDigit()) return false
        
        // Sprawdź, czy szerokość i długość mieszczą się w zakresie ASCII 33-124 '!'-'|'
        for (i in 1..8) {
            val c = block[i]
            // Each position character must lie in '!'..'|', so that subtracting 33 later gives
            // 0..91.
            if (c < '!' || c > '|') return false
        }

        // A space in c means no course, speed or range data; s and T are then ignored.
        if (block[10] == ' ') return true
        
        // Symbol (i=9) jest pomijany, sprawdź znaki c i s
        for (i in 10..11) {
            val c = block[i]
            // The symbol at index 9 is not checked, because any symbol code is allowed there.
            if (c !in '!'..'|') return false
        }
        
        // Znak T (i=12) kompresji też musi spaść w przedział
        return block[12] in '!'..'|'
    }

    /**
     * Parserowanie i dekodowanie zakodowanych (skompresowanych) pozycji APRS z wykorzystaniem algorytmu Base-91.
     */
    private fun parseCompressedPosition(rawLine: String, payloadStart: String, sender: String): AprsStation? {
        try {
            // Empty payloads have no data type character to inspect.
            if (payloadStart.isEmpty()) return null
            val dti = payloadStart[0]
            
            val block: String
            val commentSuffix: String
            
            // Obsługuj warianty bez stempla czasu (! lub =) i ze stemplem (/ lub @)
            if ((dti == '!' || dti == '=') && payloadStart.length >= 14) {
                // Without a timestamp, the 13-character block directly follows the one data type
                // character.
                val potentialBlock = payloadStart.substring(1, 14)
                if (isCompressedBlock(potentialBlock)) {
                    block = potentialBlock
                    commentSuffix = payloadStart.substring(14)
                } else return null
            } else if ((dti == '/' || dti == '@') && payloadStart.length >= 21) {
                // With a timestamp, index 0 is the data type character and indexes 1..7 are the
                // 7-character time, so the block spans indexes 8..20.
                val potentialBlock = payloadStart.substring(8, 21) // bierzemy 13 znaków po stemplu
                if (isCompressedBlock(potentialBlock)) {
                    block = potentialBlock
                    commentSuffix = payloadStart.substring(21)
                } else return null
            } else return null

            val tableChar = block[0]
            // Each character minus 33 is one base-91 digit; y1..y4 are latitude digits, most
            // significant first.
            val y1 = (block[1].code - 33).coerceIn(0, 90)
            val y2 = (block[2].code - 33).coerceIn(0, 90)
            val y3 = (block[3].code - 33).coerceIn(0, 90)
            val y4 = (block[4].code - 33).coerceIn(0, 90)

            val x1 = (block[5].code - 33).coerceIn(0, 90)
            val x2 = (block[6].code - 33).coerceIn(0, 90)
            val x3 = (block[7].code - 33).coerceIn(0, 90)
            val x4 = (block[8].code - 33).coerceIn(0, 90)

            val symbolChar = block[9]
            val cChar = block[10]
            val sChar = block[11]
            val tChar = block[12]

            // 753571 = 91^3 and 8281 = 91^2, so four digits form one base-91 number; "\"!!!" gives
            // 1 * 753571 = 753571.
            val latVal = y1 * 753571.0 + y2 * 8281.0 + y3 * 91.0 + y4
            val lonVal = x1 * 753571.0 + x2 * 8281.0 + x3 * 91.0 + x4

            // Latitude counts down from 90: 753571 / 380926 ≈ 1.978, so latitude ≈ 88.02; all '!'
            // gives exactly 90.
            val latitude = 90.0 - (latVal / 380926.0)
            // Longitude counts up from -180, with a scale half that of latitude, so all '!' gives
            // -180.
            val longitude = -180.0 + (lonVal / 190463.0)

            val tVal = (tChar.code - 33).coerceIn(0, 90)
            // Bits 3 and 4 of the T value select the NMEA source; T value 16 (character '1') gives
            // 16 shr 3 = 2, so altitude is decoded below.
            val nmeaSource = (tVal shr 3) and 0x03

            val c = (cChar.code - 33).coerceIn(0, 90)
            val s = (sChar.code - 33).coerceIn(0, 90)

            var course: Int? = null
            var speed: Double? = null
            val extensionComments = mutableListOf<String>()

            // A space in c means no course, speed or range, so only the plain comment is used.
            if (cChar != ' ') {
                if (cChar == '{') {
                    // Ekstensja: Zasięg w trybie skompresowanym (przeliczone na mile)
                    val rangeMiles = 2.0 * Math.pow(1.08, s.toDouble())
                    extensionComments.add(String.format(Locale.US, "Range: %.1f mi", rangeMiles))
                } else if (nmeaSource == 2) {
                    // Źródło NMEA GGA: wysokość zakodowana wykładniczo w znakach c i s
                    val altExponent = c * 91 + s
                    // Altitude in feet is 1.002^(c*91+s); c = 40, s = 0 gives exponent 3640 and
                    // about 1440 ft, written as "/A=001440".
                    val altitudeFeet = 1.002.pow(altExponent.toDouble())
                    extensionComments.add(String.format(Locale.US, "/A=%06d", altitudeFeet.toInt()))
                } else {
                    // Kurs i prędkość
                    if (c in 0..89) {
                        // Course is c * 4 degrees and speed 1.08^s - 1 knots, e.g. c = 22, s = 36
                        // gives course 88 and speed ≈ 14.97.
                        course = c * 4
                        speed = 1.08.pow(s.toDouble()) - 1.0
                    }
                }
            }

            var finalComment = commentSuffix.trim()
            if (extensionComments.isNotEmpty()) {
                val extStr = extensionComments.joinToString(" ")
                // Decoded range or altitude text goes in front of the free comment, separated by a
                // space.
                finalComment = if (finalComment.isEmpty()) extStr else "$extStr $finalComment"
            }

            val symbol = "$tableChar$symbolChar"
            // Weather is parsed from the merged comment, so decoded extension text is part of the
            // searched string.
            val weather = parseWeather(finalComment, symbol)

            return AprsStation(
                callsign = sender,
                latitude = latitude,
                longitude = longitude,
                symbol = symbol,
                comment = finalComment,
                course = course,
                speedKnots = speed,
                weather = weather,
                rawPacket = rawLine
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing compressed position", e)
            return null
        }
    }

    private fun parseMicEPosition(rawLine: String, sender: String): AprsStation? {
        try {
            // The destination field sits between '>' and the first ',' or ':'; in Mic-E it carries
            // the latitude and the flags.
            val destinationStr = rawLine.substringAfter(">").substringBefore(",").substringBefore(":").trim()
            if (destinationStr.length < 6) return null

            val payloadStart = rawLine.substringAfter(":", "")
            if (payloadStart.isEmpty()) return null
            
            val dti = payloadStart[0]
            // Only the two Mic-E data type characters, apostrophe and backquote, are accepted.
            if (dti != '\'' && dti != '`') return null
            
            // Nine characters cover the type byte, 3 longitude bytes, 3 speed/course bytes, symbol
            // and table.
            if (payloadStart.length < 9) return null
            
            val d1 = destinationStr[0]
            val d2 = destinationStr[1]
            val d3 = destinationStr[2]
            val d4 = destinationStr[3]
            val d5 = destinationStr[4]
            val d6 = destinationStr[5]

            // Maps a destination character to a latitude digit: '0'..'9' and 'A'..'J' and 'P'..'Y'
            // all give 0..9, 'K' and 'L' give 0 and 1, and anything else returns null and rejects
            // the packet.
            fun getLatDigit(c: Char): Int? {
                return when (c) {
                    in '0'..'9' -> c.code - 48
                    in 'A'..'J' -> c.code - 65
                    in 'K'..'L' -> c.code - 75
                    in 'P'..'Y' -> c.code - 80
                    else -> null
                }
            }

            val lat1 = getLatDigit(d1) ?: return null
            val lat2 = getLatDigit(d2) ?: return null
            val lat3 = getLatDigit(d3) ?: return null
            val lat4 = getLatDigit(d4) ?: return null
            val lat5 = getLatDigit(d5) ?: return null
            val lat6 = getLatDigit(d6) ?: return null

            val latDegVal = lat1 * 10 + lat2
            // Example destination "S32U6T" gives digits 3,3,2,5,6,4: 33 degrees and 25.64 minutes.
            val latMinVal = lat3 * 10 + lat4 + (lat5 * 10 + lat6) / 100.0
            // Continuing the example: 33 + 25.64 / 60 = 33.42733.
            var latitude = latDegVal + (latMinVal / 60.0)

            // The fourth character selects the hemisphere: 'U' in "S32U6T" means north, a digit
            // means south.
            val isNorth = d4 in 'P'..'Z' || d4 in 'A'..'K'
            if (!isNorth) {
                latitude = -latitude
            }

            // The fifth character adds 100 degrees to longitude; '6' in "S32U6T" adds nothing.
            val longPosOffset = if (d5 in 'P'..'Z' || d5 in 'A'..'K') 100 else 0
            // The sixth character marks west longitude; 'T' in "S32U6T" makes longitude negative.
            val west = d6 in 'P'..'Z' || d6 in 'A'..'K'

            // Longitude degrees, minutes and hundredths are each one byte minus 28.
            val lonDegField = payloadStart[1].code - 28
            val lonMinField = payloadStart[2].code - 28
            val lonHundredthsField = payloadStart[3].code - 28

            // Bytes below 28 cannot encode a value, so the packet is rejected.
            if (lonDegField < 0 || lonMinField < 0 || lonHundredthsField < 0) return null

            // A first longitude character of 88 with the offset flag set gives 188, which the next
            // branch folds to 108; values 180..199 are folded down to 100..109 and 0..9.
            var longVal = lonDegField + longPosOffset
            if (longVal in 180..189) {
                longVal -= 80
            } else if (longVal in 190..199) {
                longVal -= 190
            }

            // Minutes 0..9 are sent as 60..69.
            val lonMin = (if (lonMinField >= 60) lonMinField - 60 else lonMinField) + lonHundredthsField / 100.0
            // Example: degrees field 21, minutes byte giving 65 and hundredths 50 give minutes 5.5
            // and longitude 21 + 5.5 / 60 ≈ 21.0917.
            var longitude = longVal + (lonMin / 60.0)

            if (west) {
                longitude = -longitude
            }

            var speed: Double? = null
            var course: Int? = null
            if (payloadStart.length >= 7) {
                val s1 = payloadStart[4].code - 28
                val s2 = payloadStart[5].code - 28
                val s3 = payloadStart[6].code - 28

                if (s1 >= 0 && s2 >= 0 && s3 >= 0) {
                    // Speed is s1 * 10 plus the tens of s2 (integer division), e.g. s1 = 3, s2 =
                    // 20 gives 32.
                    var spd = s1 * 10 + (s2 / 10)
                    if (spd >= 800) spd -= 800
                    speed = spd.toDouble()
                    
                    // Course is the units digit of s2 times 100 plus s3, e.g. s2 = 20, s3 = 88
                    // gives 88; values of 400 and up are reduced by 400.
                    var crs = (s2 % 10) * 100 + s3
                    if (crs >= 400) crs -= 400
                    course = crs
                }
            }
            
            var symbol = "/>"
            var comment = ""
            if (payloadStart.length >= 9) {
                val symbolChar = payloadStart[7]
                val tableChar = payloadStart[8]
                // A table character other than '/' or '\' is replaced by '/', so the symbol code
                // is shown from the primary table.
                val validTable = if (tableChar == '/' || tableChar == '\\') tableChar else '/'
                symbol = "$validTable$symbolChar"
                
                if (payloadStart.length > 9) {
                    // Everything after the 9 fixed bytes is the comment, trimmed; Mic-E results
                    // carry no weather.
                    comment = payloadStart.substring(9).trim()
                }
            }
            
            return AprsStation(
                callsign = sender,
                latitude = latitude,
                longitude = longitude,
                symbol = symbol,
                comment = comment,
                course = course,
                speedKnots = speed,
                rawPacket = rawLine
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error decoding Mic-E packet", e)
            return null
        }
    }

    /**
     * Parsuje pakiety typu Message (`NADAWCA>...::ODBIORCA:treść`).
     */
    fun parseMessage(rawLine: String): AprsMessage? {
        try {
            if (!rawLine.contains(">")) return null
            // The sender is the trimmed text before '>', without sanitizeSenderCallsign.
            val sender = rawLine.substringBefore(">").trim()
            val payloadStart = rawLine.substringAfter(":", "")
            // A message payload begins with a second ':', i.e. the line contains "::".
            if (!payloadStart.startsWith(":")) return null

            val payload = payloadStart.removePrefix(":")
            if (!payload.contains(":")) return null

            // Trimming removes the padding spaces after the addressee.
            val recipient = payload.substringBefore(":").trim()
            val bodyStr = payload.substringAfter(":")

            // Text after '{' (the message number) is dropped; "SP1ABC>APRS::SP2XYZ   :Hello{12"
            // gives SP1ABC, SP2XYZ and "Hello".
            return AprsMessage(
                sender = sender,
                recipient = recipient,
                text = bodyStr.substringBefore("{"),
                isIncoming = true
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing message from: $rawLine", e)
            return null
        }
    }

    /**
     * Buduje nieskompresowany ładunek pozycji APRS.
     */
    fun formatPositionPayload(latitude: Double, longitude: Double, tableChar: Char, symbolChar: Char, comment: String): String {
        // Converts signed decimal degrees to APRS degrees, minutes and hemisphere; the sign only
        // chooses the hemisphere letter.
        fun decimalToAprs(decimal: Double, isLatitude: Boolean): String {
            val d = Math.abs(decimal)
            val deg = d.toInt()
            val min = (d - deg) * 60.0
            val hem = if (decimal >= 0) {
                if (isLatitude) 'N' else 'E'
            } else {
                if (isLatitude) 'S' else 'W'
            }
            
            return if (isLatitude) {
                // Latitude uses 2 degree digits: 52.2242 -> 52 degrees and 13.452 minutes ->
                // "5213.45N".
                String.format(Locale.US, "%02d%05.2f%c", deg, min, hem)
            } else {
                // Longitude uses 3 degree digits, e.g. 21.002 -> "02100.12E".
                String.format(Locale.US, "%03d%05.2f%c", deg, min, hem)
            }
        }
        
        val aprsLat = decimalToAprs(latitude, true)
        val aprsLon = decimalToAprs(longitude, false)
        // '=' is a data type character for a position without a timestamp; parsePosition's regex
        // and its compressed branch both accept it.
        return "=$aprsLat${tableChar}${aprsLon}${symbolChar}$comment"
    }

    /**
     * Oblicza poprawny APRS IS Passcode ze znaku wywoławczego (Callsign).
     */
    fun generatePasscode(callsign: String): Int {
        // Usuń dopisek SSID (np. -1)
        val baseCall = callsign.substringBefore("-").uppercase()
        // Starts from a fixed seed and XORs the callsign characters in pairs.
        var hash = 0x73e2 // wartość początkowa
        var i = 0
        while (i < baseCall.length) {
            // The first character of each pair goes into the high byte and the second into the low
            // byte; with an odd length the last character only touches the high byte.
            hash = hash xor (baseCall[i].code shl 8)
            if (i + 1 < baseCall.length) {
                hash = hash xor baseCall[i + 1].code
            }
            i += 2
        }
        // Only 15 bits are kept; "AB" gives 0x73e2 xor 0x4100 xor 0x42 = 0x32a0 = 12960.
        return hash and 0x7fff
    }

    /**
     * Wykrywa i wyodrębnia dane telemetryczne APRS (zaczynające się od T#).
     */
    fun parseTelemetryFromText(text: String): TelemetryData? {
        // Pattern dla T#sequence,a1,a2,a3,a4,a5,dd
        val regex = """T#(\d+),(-?\d+),(-?\d+),(-?\d+),(-?\d+),(-?\d+),([01]{8})""".toRegex()
        // The pattern can appear anywhere in the text; "T#005,199,000,255,073,123,01101001" gives
        // sequence 5, values [199, 0, 255, 73, 123] and bits "01101001".
        val match = regex.find(text) ?: return null

        return try {
            // Numbers too large for Int make toInt throw, and the catch below then returns null.
            val seq = match.groupValues[1].toInt()
            val v1 = match.groupValues[2].toInt()
            val v2 = match.groupValues[3].toInt()
            val v3 = match.groupValues[4].toInt()
            val v4 = match.groupValues[5].toInt()
            val v5 = match.groupValues[6].toInt()
            val digitalBits = match.groupValues[7]

            TelemetryData(
                seq = seq,
                rawVals = listOf(v1, v2, v3, v4, v5),
                bits = digitalBits
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Wyodrębnia dane pogodowe z komentarza (wiatr, temperatura, opady, wilgotność, ciśnienie).
     */
    fun parseWeather(comment: String, symbol: String): WeatherData? {
        var wxSegment = comment
        // A symbol ending in '_' marks a weather station, so its whole comment is searched.
        val isWxStation = symbol.endsWith("_")
        
        if (!isWxStation) {
            val underscoreIdx = comment.indexOf('_')
            if (underscoreIdx != -1) {
                // Other stations are searched only after the first underscore, e.g. "Station
                // _090/010g015t068" -> "090/010g015t068".
                wxSegment = comment.substring(underscoreIdx + 1)
            } else {
                // Without an underscore, the whole comment is searched only if it has a
                // temperature, humidity or pressure field.
                if (!comment.contains("""t\d{3}|h\d{2}|b\d{5}""".toRegex())) {
                    return null
                }
            }
        }

        var windDir: Int? = null
        var windSpeed: Int? = null
        var windGust: Int? = null
        var temperature: Int? = null
        var rain1h: Double? = null
        var rain24h: Double? = null
        var rainMidnight: Double? = null
        var humidity: Int? = null
        var pressure: Double? = null

        // Wind "ddd/sss" must start the segment or follow '_' or whitespace; "090/010" gives
        // direction 90 and speed 10.
        val dirMatch = """(?:^|_|\s)(\d{3})/(\d{3})""".toRegex().find(wxSegment)
        if (dirMatch != null) {
            windDir = dirMatch.groupValues[1].toIntOrNull()
            windSpeed = dirMatch.groupValues[2].toIntOrNull()
        }

        // A later c, s or g field overrides the direction and speed found above; each field comes
        // from its first match anywhere in the segment.
        val cMatch = """c(\d{3})""".toRegex().find(wxSegment)
        if (cMatch != null) {
            windDir = cMatch.groupValues[1].toIntOrNull()
        }

        val sMatch = """s(\d{3})""".toRegex().find(wxSegment)
        if (sMatch != null) {
            windSpeed = sMatch.groupValues[1].toIntOrNull()
        }

        val gMatch = """g(\d{3})""".toRegex().find(wxSegment)
        if (gMatch != null) {
            windGust = gMatch.groupValues[1].toIntOrNull()
        }

        // Temperature allows a sign and 2 or 3 digits, e.g. "t-05" -> -5 and "t068" -> 68.
        val tMatch = """t(-?\d{2,3})""".toRegex().find(wxSegment)
        if (tMatch != null) {
            temperature = tMatch.groupValues[1].toIntOrNull()
        }

        val rMatch = """r(\d{3})""".toRegex().find(wxSegment)
        if (rMatch != null) {
            // Rain is in hundredths of an inch: "r010" -> 0.10.
            rain1h = rMatch.groupValues[1].toDoubleOrNull()?.div(100.0)
        }

        val pMatch = """p(\d{3})""".toRegex().find(wxSegment)
        if (pMatch != null) {
            rain24h = pMatch.groupValues[1].toDoubleOrNull()?.div(100.0)
        }

        val PMatch = """P(\d{3})""".toRegex().find(wxSegment)
        if (PMatch != null) {
            rainMidnight = PMatch.groupValues[1].toDoubleOrNull()?.div(100.0)
        }

        val hMatch = """h(\d{2})""".toRegex().find(wxSegment)
        if (hMatch != null) {
            var hum = hMatch.groupValues[1].toIntOrNull()
            // "h00" means 100 percent, since two digits cannot hold 100.
            if (hum == 0) hum = 100
            humidity = hum
        }

        val bMatch = """b(\d{5})""".toRegex().find(wxSegment)
        if (bMatch != null) {
            // Pressure is in tenths: "b10132" -> 1013.2.
            pressure = bMatch.groupValues[1].toDoubleOrNull()?.div(10.0)
        }

        // A segment with no recognized field yields null, not an empty record.
        if (windDir == null && windSpeed == null && windGust == null && temperature == null &&
            rain1h == null && rain24h == null && rainMidnight == null && humidity == null && pressure == null) {
            return null
        }

        // rawString keeps the full comment, not the searched segment.
        return WeatherData(
            windDirection = windDir,
            windSpeedMph = windSpeed,
            windGustMph = windGust,
            tempFahrenheit = temperature,
            rainLastHourInches = rain1h,
            rainLast24HoursInches = rain24h,
            rainSinceMidnightInches = rainMidnight,
            humidityPercent = humidity,
            pressureHpa = pressure,
            rawString = comment
        )
    }

    /**
     * Oblicza 8-znakowy lokator Maidenhead.
     */
    fun getMaidenheadLocator(latitude: Double, longitude: Double): String {
        var lat = latitude.coerceIn(-90.0, 90.0)
        // Clamping keeps the offsets below within 0..360 and 0..180.
        var lon = longitude.coerceIn(-180.0, 180.0)

        val longOffset = lon + 180.0
        val latOffset = lat + 90.0

        // Fields are 20 degrees of longitude and 10 of latitude; at longitude 180 the index 18 is
        // clamped back to 17.
        val f1Long = (longOffset / 20.0).toInt().coerceIn(0, 17)
        val f1Lat = (latOffset / 10.0).toInt().coerceIn(0, 17)

        val rem1Long = longOffset % 20.0
        val rem1Lat = latOffset % 10.0

        // Squares are 2 degrees of longitude and 1 degree of latitude, giving digits 0..9.
        val sq1Long = (rem1Long / 2.0).toInt().coerceIn(0, 9)
        val sq1Lat = (rem1Lat).toInt().coerceIn(0, 9)

        val rem2Long = rem1Long - (sq1Long * 2.0)
        val rem2Lat = rem1Lat - sq1Lat

        // Each square is split into 24 subsquares; Warsaw (52.2297, 21.0122) gives remainders
        // 1.0122 and 0.2297, so 12 and 5.
        val sub1Long = (rem2Long * 12.0).toInt().coerceIn(0, 23)
        val sub1Lat = (rem2Lat * 24.0).toInt().coerceIn(0, 23)

        val rem3Long = (rem2Long * 12.0) - sub1Long
        val rem3Lat = (rem2Lat * 24.0) - sub1Lat

        // The extended digits split a subsquare into tenths; the Warsaw example gives 1 and 5.
        val ext1Long = (rem3Long * 10.0).toInt().coerceIn(0, 9)
        val ext1Lat = (rem3Lat * 10.0).toInt().coerceIn(0, 9)

        val char1 = (f1Long + 65).toChar()
        val char2 = (f1Lat + 65).toChar()
        val char3 = sq1Long.toString()
        val char4 = sq1Lat.toString()
        val char5 = (sub1Long + 65).toChar()
        val char6 = (sub1Lat + 65).toChar()
        val char7 = ext1Long.toString()
        val char8 = ext1Lat.toString()

        // The Warsaw example yields "KO02MF15", with uppercase letters for both the field and
        // subsquare pairs.
        return "$char1$char2$char3$char4$char5$char6$char7$char8"
    }
}
