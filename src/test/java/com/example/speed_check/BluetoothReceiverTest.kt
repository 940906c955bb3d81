/*
 * Drives the app through a paired stub GNSS receiver over Bluetooth. NMEA sentences sent by the
 * stub must reach the record and home screens, and closing the stub must show the link as
 * disconnected.
 */
package com.example.speed_check

import androidx.compose.ui.test.onNodeWithText
import com.example.speed_check.stubs.GnssReceiverStub
import com.example.speed_check.stubs.launchMainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BluetoothReceiverTest : AppTest() {

    @Test
    fun pairedReceiverFeedsTheDashboardsUntilItCloses() {
        val receiver = GnssReceiverStub()
        launchMainActivity(compose).use {
            compose.connectReceiver(receiver)
            compose.waitUntil(5000) { ShadowToast.getTextOfLatestToast() == "Bluetooth Connected Successfully" }

            receiver.send(
                "GNGGA,120000.00,3733.9900,N,12658.6800,E,4,12,0.6,35.2,M,20.0,M,1.0,0000",
                "GNRMC,120000.00,A,3733.9900,N,12658.6800,E,19.438,45.0,010126,,,D"
            )
            compose.open(AppDestinations.RECORD)
            // Waiting for this text lets both sentences be merged before the other checks run; fix
            // quality 4 is shown as RTK Fixed.
            compose.waitForText("Fix: RTK Fixed (Best)")
            // 3733.9900 N is 37 + 33.99/60 = 37.5665 degrees, and 12658.6800 E is 126 + 58.68/60 =
            // 126.978 degrees.
            compose.onNodeWithText("Lat: 37.566", substring = true).assertExists()
            compose.onNodeWithText("Lon: 126.97", substring = true).assertExists()
            // The RMC gives 19.438 knots: 19.438 × 1852 / 3600 = 9.9998 m/s, which is 35.999 km/h
            // and prints as 36.00.
            compose.onNodeWithText("Speed: 36.00 km/h").assertExists()

            // A stop (VTG at 0 km/h) and a lost fix (GGA with quality 0) are stored; the GGA's
            // empty position keeps the last one.
            receiver.send("GNVTG,,T,,M,0.0,N,0.0,K,N", "GNGGA,120001.00,,,,,0,,,,M,,M,,", "GNGST,120001.00,0.5,0.02,0.01,0,0.012,0.016,0.03")
            // The GST's last field, 0.03 m, is the vertical error; waiting for it means all three
            // sentences have been merged.
            compose.waitForText("Err-V: 0.030m")
            compose.onNodeWithText("Fix: No Fix").assertExists()
            compose.onNodeWithText("Speed: 0.00 km/h").assertExists()
            compose.onNodeWithText("Lat: 37.566", substring = true).assertExists()
            compose.open(AppDestinations.HOME)
            compose.onNodeWithText("0.00").assertExists()
            compose.onNodeWithText("Bluetooth: Connected").assertExists()
            compose.onNodeWithText("Connected to GNSS Receiver").assertExists()

            receiver.close()
            compose.waitForText("Bluetooth: Disconnected")
            compose.onNodeWithText("Disconnected").assertExists()
        }
    }
}
