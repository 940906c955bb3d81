package com.example.speed_check

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.example.speed_check.stubs.GnssReceiverStub
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

// The base of the tests that run MainActivity under Robolectric.
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    // Lets the closed links' last state changes reach the main looper before Robolectric resets
    // it for the next test; a change still queued then would stall Compose in every later test.
    @After
    fun settle() {
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

fun ComposeTestRule.open(destination: AppDestinations) {
    // Searches the unmerged tree so the icon's description is found inside its merged navigation
    // item.
    onNodeWithContentDescription(destination.label, useUnmergedTree = true).performClick()
    waitForIdle()
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeout: Long = 5000) =
    waitUntil(timeout) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

// The switch on the same row as the label.
fun ComposeTestRule.switchBeside(label: String): SemanticsNodeInteraction {
    // The label must match exactly one node. The toggleable whose bounds span the label's vertical
    // centre is taken, and two such nodes make onNode fail.
    val y = onNodeWithText(label).fetchSemanticsNode().boundsInRoot.center.y
    return onNode(isToggleable() and SemanticsMatcher("beside $label") { y in it.boundsInRoot.top..it.boundsInRoot.bottom })
}

// Settings: Bluetooth switch, Refresh, pick the paired receiver, Start GPS Service.
fun ComposeTestRule.connectReceiver(receiver: GnssReceiverStub) {
    // Pairing comes first so that Refresh lists the device.
    receiver.pair()
    open(AppDestinations.SETTINGS)
    switchBeside("Bluetooth (External GPS)").performClick()
    onNodeWithText("Refresh").performClick()
    onNodeWithText("GNSS Receiver").performClick()
    onNodeWithText("Start GPS Service").performClick()
    waitForText("Connected")
}

// Answers the save picker the app opened (checking the name it suggests): a file, or cancel.
fun ActivityScenario<MainActivity>.answerSavePicker(expectedName: String, file: File?) = onActivity {
    // The request is taken off Robolectric's queue, so each save picker is answered only once.
    val request = shadowOf(it).nextStartedActivityForResult
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
    assertEquals(expectedName, request.intent.getStringExtra(Intent.EXTRA_TITLE))
    val result = if (file == null) Activity.RESULT_CANCELED else Activity.RESULT_OK
    shadowOf(it).receiveResult(request.intent, result, file?.let { f -> Intent().setData(Uri.fromFile(f)) })
}

// What the activity's window shows now (with @GraphicsMode(NATIVE)).
fun ActivityScenario<MainActivity>.screen(): Bitmap {
    lateinit var bitmap: Bitmap
    onActivity {
        val view = it.window.decorView
        // The decor view must be laid out, since a zero width or height makes createBitmap throw.
        bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
    }
    return bitmap
}
