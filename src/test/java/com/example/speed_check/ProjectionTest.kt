package com.example.speed_check

import org.junit.Assert.assertEquals
import org.junit.Test

// References from PROJ (Debian's proj-bin) with the same transverse Mercator parameters and no
// datum shift, e.g. proj +proj=tmerc +lat_0=38 +lon_0=127 +k=1 +x_0=200000 +y_0=600000 +ellps=GRS80
class ProjectionTest {
    private val viewModel = MainViewModel()

    private fun assertProjects(epsg: String, x: Double, y: Double) {
        // Takes latitude, then longitude. For the TM codes x and y are metres, so 0.01 is 1 cm.
        val (tmX, tmY) = viewModel.projectToTM(37.5665, 126.9780, epsg)
        assertEquals(x, tmX, 0.01)
        assertEquals(y, tmY, 0.01)
    }

    @Test
    fun grs80CentralBelt5186() = assertProjects("5186", 198056.3667, 551885.0306)

    // Bessel ellipsoid, central meridian 127.0028902778, false northing 500000.
    @Test
    fun bessel5174() = assertProjects("5174", 197801.2827, 451890.2498)

    @Test
    fun wgs84IsLeftAsLongitudeLatitude() = assertProjects("4326", 126.9780, 37.5665)
}
