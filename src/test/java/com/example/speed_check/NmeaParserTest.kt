/*
 * Unit tests of NmeaParser on single sentences: which fields each sentence type fills, the unit
 * conversions, the hemisphere signs, and the inputs that give null.
 */
package com.example.speed_check

import com.example.speed_check.stubs.GnssReceiverStub.Companion.nmea
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class NmeaParserTest {
    private val parser = NmeaParser()

    @Test
    fun ggaGivesPositionAltitudeFixAndSatellitesUsed() {
        val gga = parser.parse("\$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47")!!
        // 4807.038 is 48 + 7.038/60 = 48.1173, and 01131.000 is 11 + 31/60 = 11.516666667.
        assertEquals(48.1173, gga.latitude, 1e-9)
        assertEquals(11.516666667, gga.longitude, 1e-9)
        assertEquals(545.4, gga.altitude, 1e-9)
        assertEquals(1, gga.fixQuality)
        assertEquals(8, gga.satellites)
        // GGA carries no speed, so the speed stays at the default 0.
        assertEquals(0f, gga.speed)
        val southWest = parser.parse(nmea("GNGGA,1,3330.000,S,07030.000,W,4,12,0.5,10.0,M,,M,,"))!!
        // 3330.000 S is -(33 + 30/60) and 07030.000 W is -(70 + 30/60).
        assertEquals(-33.5, southWest.latitude, 1e-9)
        assertEquals(-70.5, southWest.longitude, 1e-9)
    }

    @Test
    fun speedComesFromRmcKnotsAndVtgKilometresPerHour() {
        val rmc = parser.parse("\$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A")!!
        assertEquals(22.4 * 1852 / 3600, rmc.speed.toDouble(), 1e-4)
        assertEquals(48.1173, rmc.latitude, 1e-9)
        assertEquals(10.2 / 3.6, parser.parse(nmea("GPVTG,054.7,T,034.4,M,005.5,N,010.2,K"))!!.speed.toDouble(), 1e-5)
    }

    @Test
    fun gstGivesErrorsGsvSatellitesInViewAndPashrAttitude() {
        val gst = parser.parse(nmea("GPGST,172814.0,0.006,0.023,0.020,273.6,0.030,0.040,0.050"))!!
        // Err-H is sqrt(0.030² + 0.040²) = 0.05, taken from the two axis errors; Err-V is the last
        // field.
        assertEquals(0.05, gst.horizontalError, 1e-12)
        assertEquals(0.05, gst.verticalError, 1e-12)
        assertEquals(11, parser.parse(nmea("GPGSV,3,1,11,03,03,111,00"))!!.satelliteInView)
        val pashr = parser.parse(nmea("PASHR,085335.000,224.19,T,-01.26,+00.83,+00.00,0.101,0.113,0.267,1,0"))!!
        assertEquals(224.19, pashr.yaw!!, 1e-9)
        assertEquals(-1.26, pashr.roll!!, 1e-9)
        assertEquals(0.83, pashr.pitch!!, 1e-9)
        assertNull(gst.pitch)
    }

    @Test
    fun otherOrMalformedSentencesGiveNull() {
        // This is the GGA above with its checksum raised from 47 to 48, so the XOR check fails.
        assertNull(parser.parse("\$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*48"))
        assertNull(parser.parse(nmea("GPGGA,123519,48x7.038,N,01131.000,E,1,08,0.9,545.4,M")))
        // There are too few fields for the speed at index 7.
        assertNull(parser.parse(nmea("GPVTG,054.7,T")))
        assertNull(parser.parse(nmea("GPZDA,201530.00,04,07,2002,00,00")))
        // Without a leading $ the parser rejects the sentence at once.
        assertNull(parser.parse("GPGSV,3,1,11"))
    }
}
