// The start command's launcher. Robolectric is the host that runs MainActivity here: the user's
// answers come from this file. It accepts the permission dialog as a user would, pairs the GNSS
// receiver stand-in, opens each destination in turn, prints the texts each screen shows and saves
// a PNG of each under target/screens/. Not part of the default test run; run it with
//   mvn test -Dtest=StartLauncher -Dsurefire.failIfNoSpecifiedTests=false
package com.example.speed_check.stubs

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.example.speed_check.AppDestinations
import com.example.speed_check.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

// Starts MainActivity and answers its permission request: all granted, or the first one denied.
// Once granted, a later start asks nothing.
fun launchMainActivity(compose: ComposeTestRule, grant: Boolean = true): ActivityScenario<MainActivity> {
    val scenario = ActivityScenario.launch(MainActivity::class.java)
    compose.waitForIdle()
    scenario.onActivity { activity ->
        val request = shadowOf(activity).lastRequestedPermission ?: return@onActivity
        val permissions = request.requestedPermissions
        val results = IntArray(permissions.size) { if (grant || it > 0) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        shadowOf(activity.application).grantPermissions(*permissions.filterIndexed { i, _ -> results[i] == PackageManager.PERMISSION_GRANTED }.toTypedArray())
        activity.onRequestPermissionsResult(request.requestCode, permissions, results)
    }
    compose.waitForIdle()
    return scenario
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartLauncher {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        GnssReceiverStub().pair()
        val scenario = launchMainActivity(compose)
        AppDestinations.entries.forEach { destination ->
            compose.onNodeWithContentDescription(destination.label, useUnmergedTree = true).performClick()
            compose.waitForIdle()
            val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
            println("== ${destination.label} ==\n" + texts.joinToString(" | "))
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                PixelCopy.request(activity.window, bitmap, {}, Handler(Looper.getMainLooper()))
                shadowOf(Looper.getMainLooper()).idle()
                val file = File("target/screens/${destination.name.lowercase()}.png").apply { parentFile!!.mkdirs() }
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screenshot: ${file.absolutePath}")
            }
        }
    }
}
