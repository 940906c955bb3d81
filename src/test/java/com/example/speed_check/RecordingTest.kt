/*
 * Records fixes from a stub Bluetooth receiver and checks saving. GPX is saved through the save
 * picker while recording and again on stop, with a JSON copy when that setting is on, and the
 * topography summary and zoom are checked. CSV output holds projected columns for EPSG 5186. A
 * cancelled picker saves nothing, and a blank filename gives the default name.
 */
package com.example.speed_check

import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.example.speed_check.stubs.GnssReceiverStub
import com.example.speed_check.stubs.launchMainActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RecordingTest : AppTest() {
    @get:Rule
    val folder = TemporaryFolder()
    private val receiver = GnssReceiverStub()

    /**
     * Builds a GGA with fix quality 4 and 12 satellites at the given latitude; 3733.9900 is
     * 37.5665 degrees.
     */
    private fun gga(latitude: String) = "GNGGA,120000.00,$latitude,N,12658.6800,E,4,12,0.6,35.2,M,20.0,M,1.0,0000"

    private fun connectWithFix() {
        compose.connectReceiver(receiver)
        receiver.send(gga("3733.9900"))
        compose.open(AppDestinations.RECORD)
        // Waits until the GGA has been merged and shown on the record screen.
        compose.waitForText("Fix: RTK Fixed (Best)")
    }

    @Test
    fun gpxIsSavedWhileRecordingAndOnStopWithJsonAndTopography() {
        launchMainActivity(compose).use { scenario ->
            compose.open(AppDestinations.SETTINGS)
            compose.switchBeside("Save to JSON file").performClick()
            compose.onNodeWithText("Storage Location:").assertExists()
            connectWithFix()
            compose.onNodeWithText("Filename").performTextInput("trip")
            compose.onNodeWithText("START").performClick()
            compose.waitForText("STOP (2)")
            receiver.send(gga("3734.0200"))
            val running = folder.newFile("running.gpx")
            compose.onNodeWithText("SAVE").performClick()
            // The picker must suggest trip.gpx from the typed filename; the test answers with a
            // temporary file.
            scenario.answerSavePicker("trip.gpx", running)
            compose.waitUntil(5000) { running.length() > 0 }
            assertTrue(running.readText().startsWith("<?xml"))
            compose.waitForText("STOP (4)")

            // Back while recording asks first; Cancel keeps recording.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.onNodeWithText("Stop Recording?").assertExists()
            compose.onNodeWithText("Cancel").performClick()
            compose.onNodeWithText("STOP", substring = true).performClick()
            compose.onNodeWithText("Confirm / Home").performClick()
            val saved = folder.newFile("trip.gpx")
            scenario.answerSavePicker("trip.gpx", saved)
            compose.waitUntil(5000) { saved.length() > 0 }
            compose.onNodeWithText("START").assertExists()

            compose.open(AppDestinations.TOPOGRAPHY)
            val points = compose.onNodeWithText("Points: ", substring = true).fetchSemanticsNode()
                .config[SemanticsProperties.Text].first().text.removePrefix("Points: ").toInt()
            // The topography's point count must match the number of trkpt entries in the GPX.
            assertEquals(points, Regex("<trkpt lat=").findAll(saved.readText()).count())
            // 3734.0200 N is 37 + 34.02/60 = 37.567, so the second position was recorded.
            assertTrue(saved.readText().contains("<trkpt lat=\"37.567"))
            val json = File(getJsonSaveDirectoryPath(scenario.context()), "trip.json")
            compose.waitUntil(5000) { json.exists() }
            // The JSON written because of the setting holds one latitude key per point.
            assertEquals(points, Regex("\"latitude\"").findAll(json.readText()).count())

            // The two latitudes are 0.03 minutes apart, 0.03 × 1852 ≈ 55.6 m, hence Dist from
            // Start: 55.
            listOf("Start: ", "Interval: 1s", "Altitude Profile (m)", "Track Path (Lon/Lat)", "Dist from Start: 55.")
                .forEach { compose.waitForText(it, substring = true) }
            val before = scenario.screen()
            compose.onNodeWithContentDescription("Zoom In").performClick()
            compose.waitForIdle()
            // Zooming must change what the window draws; NATIVE graphics mode lets the bitmap hold
            // the drawn pixels.
            assertFalse(before.sameAs(scenario.screen()))
        }
    }

    @Test
    fun csvWithBlankNameHoldsProjectedColumnsAndCancelWritesNothing() {
        launchMainActivity(compose).use { scenario ->
            connectWithFix()
            // The second radio button picks the format whose save name ends in .csv.
            compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))[1].performClick()
            compose.onNodeWithText("EPSG").performClick()
            compose.onNodeWithText("5186").performClick()
            compose.onNodeWithText("START").performClick()
            compose.waitForText("STOP (1)")
            compose.onNodeWithText("Interval(s)").assertExists()
            compose.onNodeWithText("Filename").performTextClearance()

            compose.onNodeWithText("SAVE").performClick()
            // A blank filename gives the suggested name record.csv, and answering with cancel must
            // not produce the saved toast.
            scenario.answerSavePicker("record.csv", null)
            compose.waitForIdle()
            assertNotEquals("File saved successfully", ShadowToast.getTextOfLatestToast())

            compose.onNodeWithText("STOP", substring = true).performClick()
            compose.onNodeWithText("Confirm / Home").performClick()
            val saved = folder.newFile("record.csv")
            scenario.answerSavePicker("record.csv", saved)
            compose.waitUntil(5000) { saved.length() > 0 }
            // Idling the main looper on each poll lets the toast queued there show.
            compose.waitUntil(5000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() == "File saved successfully" }
            val rows = saved.readLines().filter { it.isNotEmpty() }
            assertEquals("Timestamp,Latitude,Longitude,Altitude,TM_X,TM_Y,Speed(m/s),Err-H(m),Err-V(m),Fix,Satellites,EPSG", rows[0])
            rows.drop(1).forEach { row ->
                val cells = row.split(",")
                // Each row's TM columns must equal projectToTM of that row's latitude and
                // longitude, formatted to three decimals, and the last column must name the EPSG
                // code.
                val (x, y) = MainViewModel().projectToTM(cells[1].toDouble(), cells[2].toDouble(), "5186")
                assertEquals("%.3f".format(x), cells[4])
                assertEquals("%.3f".format(y), cells[5])
                assertEquals("5186", cells[11])
            }
            // A header plus at least one data row is required, so the loop above checked
            // something.
            assertTrue(rows.size >= 2)
        }
    }

    private fun ActivityScenario<MainActivity>.context(): MainActivity {
        // onActivity runs the block on the activity before returning, so the captured activity is
        // set.
        lateinit var activity: MainActivity
        onActivity { activity = it }
        return activity
    }
}
