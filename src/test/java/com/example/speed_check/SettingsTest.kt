/*
 * Checks that the keep-screen-on switch, the KR language choice and the NTRIP switch persist
 * across an activity restart, and that the shutdown button leaves the activity finishing.
 */
package com.example.speed_check

import android.view.WindowManager
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.example.speed_check.stubs.launchMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppTest() {

    private fun ActivityScenario<MainActivity>.keepsScreenOn(): Boolean {
        var on = false
        // Reads FLAG_KEEP_SCREEN_ON from the window's attributes, which the Keep Screen On switch
        // sets.
        onActivity { on = it.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 }
        return on
    }

    @Test
    fun settingsComeBackAfterRestartAndShutdownFinishes() {
        val scenario = launchMainActivity(compose)
        compose.open(AppDestinations.SETTINGS)
        assertEquals(false, scenario.keepsScreenOn())
        compose.switchBeside("Keep Screen On").performClick()
        // waitForIdle lets the switch's change reach the window before the flag is read.
        compose.waitForIdle()
        assertTrue(scenario.keepsScreenOn())
        compose.onNodeWithText("Status: Disconnected").assertExists()
        compose.onNodeWithText("KR").performClick()
        // After KR is chosen, the screens show the Korean texts checked below.
        compose.onNodeWithText("GPS 서비스 시작").assertExists()
        compose.onNodeWithText("설정").assertExists()
        compose.onNodeWithText("상태: 연결 안됨").assertExists()
        compose.switchBeside("NTRIP 보정").performClick()
        // Turning the NTRIP switch off removes its status line.
        compose.onNodeWithText("상태: 연결 안됨").assertDoesNotExist()
        compose.open(AppDestinations.HOME)
        compose.onNodeWithText("연결 안됨").assertExists()

        scenario.close()
        // The relaunched activity starts with the screen still kept on, the Korean home label, and
        // NTRIP off.
        launchMainActivity(compose).use { restarted ->
            assertTrue(restarted.keepsScreenOn())
            compose.onNodeWithText("홈").assertExists()
            compose.open(AppDestinations.SETTINGS)
            compose.switchBeside("NTRIP 보정").assertIsOff()

            // Clicking the shutdown button, scrolled into view first, must leave the activity
            // finishing.
            compose.onNodeWithText("앱 완전 종료").performScrollTo().performClick()
            compose.waitForIdle()
            var finishing = false
            restarted.onActivity { finishing = it.isFinishing }
            assertTrue(finishing)
        }
    }
}
