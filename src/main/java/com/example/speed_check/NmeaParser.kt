package com.example.speed_check

import kotlin.math.sqrt

/**
 * Parses one NMEA sentence (GGA, RMC, VTG, GST, GSV of any talker, and PASHR) into a GpsData
 * holding only the fields that sentence carries. Any other sentence, a bad checksum or a
 * malformed field gives null.
 */
class NmeaParser {
    fun parse(sentence: String): GpsData? {
        if (!sentence.startsWith("$")) return null
        val body = sentence.substring(1).substringBefore('*')
        // Everything after '*' counts, so a trailing "\r\n" makes toIntOrNull fail and the
        // sentence is rejected. Lines must arrive without their line ending.
        val checksum = sentence.substringAfter('*', "")
        // A missing checksum is accepted. The sum is the XOR of every character between '$' and
        // '*', so body "AB" gives 0x41 xor 0x42 = 0x03 and matches "*03".
        if (checksum.isNotEmpty() && checksum.toIntOrNull(16) != body.fold(0) { acc, c -> acc xor c.code }) return null
        val f = body.split(',')
        // Taking the last three letters drops the talker, so GPGGA and GNGGA both parse as GGA.
        val type = if (f[0] == "PASHR") "PASHR" else f[0].takeLast(3)
        return try {
            when (type) {
                "GGA" -> GpsData(
                    latitude = coordinate(f[2], f[3]), longitude = coordinate(f[4], f[5]), altitude = number(f[9]),
                    fixQuality = number(f[6]).toInt(), satellites = number(f[7]).toInt()
                )
                // Speed over ground in knots; 1 knot is 1852 m per hour.
                "RMC" -> GpsData(latitude = coordinate(f[3], f[4]), longitude = coordinate(f[5], f[6]), speed = (number(f[7]) * 1852.0 / 3600.0).toFloat())
                "VTG" -> GpsData(speed = (number(f[7]) / 3.6).toFloat())
                "GST" -> GpsData(horizontalError = sqrt(number(f[6]) * number(f[6]) + number(f[7]) * number(f[7])), verticalError = number(f[8]))
                "GSV" -> GpsData(satelliteInView = number(f[3]).toInt())
                "PASHR" -> GpsData(yaw = f[2].toDouble(), roll = f[4].toDouble(), pitch = f[5].toDouble())
                else -> null
            }
        } catch (e: RuntimeException) {
            // A missing field (IndexOutOfBounds) or a non-numeric one (NumberFormatException).
            null
        }
    }

    // An empty field is "not present", which is zero.
    private fun number(field: String): Double = if (field.isEmpty()) 0.0 else field.toDouble()

    // ddmm.mmmm (or dddmm.mmmm) with its hemisphere; S and W are negative.
    private fun coordinate(field: String, hemisphere: String): Double {
        val value = number(field)
        // 3730.5 gives 37 degrees plus 30.5 / 60, so 37.508333.
        val degrees = (value / 100).toInt()
        val decimal = degrees + (value - degrees * 100) / 60.0
        return if (hemisphere == "S" || hemisphere == "W") -decimal else decimal
    }
}
