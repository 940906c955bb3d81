/*
 * Launches MainActivity under Robolectric and checks the permission gate. With permissions
 * granted, each navigation destination shows a text only its screen has. With one permission
 * denied, only the notice appears.
 */
package com.example.speed_check

import androidx.compose.ui.test.onNodeWithText
import com.example.speed_check.stubs.launchMainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest : AppTest() {

    @Test
    fun grantedPermissionsOpenEveryDestination() {
        launchMainActivity(compose).use {
            // Each destination is paired with a text seen only on its own screen, so a tab that
            // opens the wrong screen fails the assertion.
            mapOf(
                AppDestinations.HOME to "DISCONNECT",
                AppDestinations.RECORD to "START",
                AppDestinations.TOPOGRAPHY to "No recorded data to display.",
                AppDestinations.EQUIPMENT to "NTRIP Settings",
                AppDestinations.SETTINGS to "Start GPS Service"
            ).forEach { (destination, text) ->
                compose.open(destination)
                compose.onNodeWithText(text).assertExists()
            }
        }
    }

    @Test
    fun oneDeniedPermissionLeavesOnlyTheNotice() {
        launchMainActivity(compose, grant = false).use {
            compose.onNodeWithText("Permissions required").assertExists()
            compose.onNodeWithText("Home").assertDoesNotExist()
        }
    }
}
