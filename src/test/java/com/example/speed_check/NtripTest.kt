/*
 * Checks NTRIP correction relay against a stub caster. A wrong password fails and the right one
 * connects. RTCM bytes from the caster must reach the Bluetooth receiver stub, and the receiver's
 * GGA must go back to the caster. A link closed by hand stays closed while recording. On the
 * equipment screen, the manual fields need a receiver before Connect works and survive a restart.
 */
package com.example.speed_check

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.example.speed_check.stubs.GnssReceiverStub
import com.example.speed_check.stubs.NtripCasterStub
import com.example.speed_check.stubs.launchMainActivity
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NtripTest : AppTest() {
    /**
     * The stub caster checks this mount and these credentials; the wrong password used below must
     * be refused.
     */
    private val caster = NtripCasterStub("MOUNT", "rover", "secret")
    private val receiver = GnssReceiverStub()

    @After
    fun closeCaster() = caster.close()

    private fun fill(labels: List<String>, values: List<String>) {
        // The server choice starts at RTS2; picking User (Manual) from it comes before the
        // labelled fields are replaced.
        compose.onNodeWithText("RTS2").performClick()
        compose.onNodeWithText("User (Manual)").performClick()
        labels.zip(values).forEach { (label, value) -> compose.onNodeWithText(label).performScrollTo().performTextReplacement(value) }
    }

    @Test
    fun settingsConnectRelaysCorrectionsUntilDisconnected() {
        launchMainActivity(compose).use {
            compose.connectReceiver(receiver)
            val labels = listOf("Server Host", "Server Port", "Source Mount", "NTRIP Username", "NTRIP Password")
            fill(labels, listOf("127.0.0.1", caster.port.toString(), "MOUNT", "rover", "wrong"))
            compose.onNodeWithText("Connect").performScrollTo().performClick()
            compose.waitForText("Status: Connection failed")
            compose.onNodeWithText("NTRIP Password").performScrollTo().performTextReplacement("secret")
            compose.onNodeWithText("Connect").performScrollTo().performClick()
            compose.waitForText("Status: Connected")

            val rtcm = byteArrayOf(0xD3.toByte(), 0x00, 0x04, 0x3E, 0xD0.toByte(), 0x00, 0x01, 0x7F)
            caster.sendRtcm(rtcm)
            val relayed = ByteArrayOutputStream()
            // Bytes may reach the receiver over several polls, so each poll appends what has
            // arrived and compares the whole with what the caster sent.
            compose.waitUntil(5000) { relayed.write(receiver.received()); relayed.toByteArray().contentEquals(rtcm) }
            receiver.send("GNGGA,120000.00,3733.9900,N,12658.6800,E,4,12,0.6,35.2,M,20.0,M,1.0,0000")
            // The app forwards the receiver's GGA sentence to the caster.
            compose.waitUntil(5000) { caster.ggaLines.any { it.startsWith("\$GNGGA,120000.00,3733.9900,N") } }

            // While recording the monitor reconnects lost links, but not one closed by hand.
            compose.open(AppDestinations.RECORD)
            compose.onNodeWithText("START").performClick()
            compose.open(AppDestinations.SETTINGS)
            compose.onNodeWithText("Disconnect").performScrollTo().performClick()
            compose.waitForText("Status: Disconnected")
            compose.waitUntil(5000) { !caster.isClientConnected }
            // Leaves time for any reconnect to happen; one accepted connection and no connected
            // client afterwards show that none was made.
            Thread.sleep(6000)
            assertEquals(1, caster.accepted)
            assertEquals(false, caster.isClientConnected)
        }
    }

    @Test
    fun equipmentConnectNeedsBluetoothAndKeepsManualFields() {
        val scenario = launchMainActivity(compose)
        compose.open(AppDestinations.EQUIPMENT)
        // With no Bluetooth receiver connected, the Connect button is disabled.
        compose.onNodeWithText("Connect").assertIsNotEnabled()
        fill(listOf("Host", "Port", "Mount Point", "User Name", "Password"), listOf("127.0.0.1", caster.port.toString(), "MOUNT", "rover", "secret"))
        compose.connectReceiver(receiver)
        compose.open(AppDestinations.EQUIPMENT)
        compose.onNodeWithText("Connect").performScrollTo().assertIsEnabled().performClick()
        compose.waitForText("Connected")
        // Once connected, the button shows Connected and is disabled.
        compose.onNodeWithText("Connected").assertIsNotEnabled()
        assertEquals(1, caster.accepted)

        scenario.close()
        // A fresh activity shows the manual server choice and the typed host, port, mount and user
        // again.
        launchMainActivity(compose).use {
            compose.open(AppDestinations.EQUIPMENT)
            listOf("User (Manual)", "127.0.0.1", caster.port.toString(), "MOUNT", "rover").forEach { compose.onNodeWithText(it).assertExists() }
        }
    }
}
