/*
 * Feeds the home screen from a stub GPS server reached by address at 20 Hz. It checks the speed,
 * satellite, attitude and error readouts, the warnings, the recommended-setting buttons, the m/h
 * unit, the no-signal state after 3 s without data, and the disconnect. It also draws the window
 * to a bitmap and measures the blue history line.
 */
package com.example.speed_check

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.speed_check.stubs.GpsServerStub
import com.example.speed_check.stubs.launchMainActivity
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GpsServerAndHomeTest : AppTest() {
    private val server = GpsServerStub()

    @After
    fun stopServer() = server.close()

    @Test
    fun gpsServerFeedsHomeUntilDisconnect() {
        launchMainActivity(compose).use { scenario ->
            compose.open(AppDestinations.HOME)
            // Before any data arrives the satellites in use are 0, so this warning shows.
            compose.onNodeWithText("Fewer than 4 satellites in use").assertExists()
            compose.open(AppDestinations.SETTINGS)
            compose.onNodeWithText("Server Address").performTextInput(server.address)
            compose.onNodeWithText("1 Hz").performClick()
            compose.onNodeWithText("20 Hz").performClick()
            compose.onNodeWithText("Start GPS Service").performClick()
            compose.open(AppDestinations.HOME)
            compose.waitForText("Connected to ${server.address}")
            compose.onNodeWithText("GPS Server: Connected").assertExists()

            server.send(
                "GNGGA,120000.00,3733.9900,N,12658.6800,E,4,12,0.6,35.2,M,20.0,M,1.0,0000",
                "GNRMC,120000.00,A,3733.9900,N,12658.6800,E,19.438,45.0,010126,,,D",
                "GPGSV,5,1,20,03,03,111,00",
                "GNGST,120000.00,0.5,0.3,0.2,0,0.2,0.25,0.03",
                "PASHR,120000.00,224.19,T,-01.26,+00.83,+00.00,0.101,0.113,0.267,1,0"
            )
            compose.waitForText("36.00")
            // The next fix is 18.5 m north and 18.5 m east, so the history's line runs at 45 degrees.
            server.send("GNGGA,120001.00,3734.0000,N,12658.6926,E,4,12,0.6,35.2,M,20.0,M,1.0,0000")
            // The 18.5 m north and 18.5 m east from the comment above give sqrt(2) × 18.5 ≈ 26.2
            // m.
            compose.waitForText("Dist from Start: 26", substring = true)
            val bitmap = scenario.screen()
            // Collects the coordinates of every pixel in the history line's colour. A 45-degree
            // line has a bounding box about as wide as it is tall, hence a width within 2 pixels
            // of the height.
            val line = (0 until bitmap.width * bitmap.height).map { it % bitmap.width to it / bitmap.width }
                .filter { (x, y) -> bitmap.getPixel(x, y) == 0xFF2196F3.toInt() }
            val width = line.maxOf { it.first } - line.minOf { it.first }
            val height = line.maxOf { it.second } - line.minOf { it.second }
            assertTrue("line $width x $height", width > 20 && abs(width - height) <= 2)
            // 12 / 20 is the GGA's 12 satellites in use over the GSV's 20 in view; 0.83, -1.26 and
            // 224.19 are the PASHR's pitch, roll and yaw.
            listOf("km/h", "12 / 20", "0.83", "-1.26", "224.19", "RTK Fixed (Best)").forEach { compose.onNodeWithText(it).assertExists() }
            compose.onNodeWithText("[115200 bps] 20 Hz NMEA needs about 10000 bytes/s: set the receiver link to 115200 bps").assertExists()
            compose.onNodeWithText("NTRIP is on but not connected").assertExists()
            // The GST's 0.2 and 0.25 give an Err-H of sqrt(0.04 + 0.0625) ≈ 0.32 m, which is at or
            // above 0.1 m.
            compose.onNodeWithText("Err-H is 0.1 m or more: wait for an RTK fix").assertExists()
            compose.onNodeWithText("Fewer than 4 satellites in use").assertDoesNotExist()
            compose.onNodeWithText("Apply recommended setting").performClick()
            // Applying disables the button until Clear settings is used.
            compose.onNodeWithText("Apply recommended setting").assertIsNotEnabled()
            compose.onNodeWithText("Clear settings").assertIsEnabled().performClick()
            compose.onNodeWithText("Apply recommended setting").assertIsEnabled()

            compose.open(AppDestinations.SETTINGS)
            compose.onNodeWithText("m/h").performClick()
            compose.open(AppDestinations.HOME)
            // 35.999 km/h divided by 1.609344 is 22.37 m/h.
            compose.onNodeWithText("22.37").assertExists()
            compose.onNodeWithText("m/h").assertExists()

            // No data for 3 s: the fix card turns to NO SIGNAL.
            Thread.sleep(3100)
            // The sleep moves real time past the 3 s, and the Compose test clock is advanced as
            // well, so both have passed it.
            compose.mainClock.advanceTimeBy(1100)
            compose.waitForText("NO SIGNAL")

            compose.onNodeWithText("DISCONNECT").performClick()
            compose.waitForText("GPS Server: Disconnected")
            compose.onNodeWithText("Disconnected").assertExists()
        }
    }
}
