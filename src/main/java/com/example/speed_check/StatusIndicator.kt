/*
 * Shows connection state as a green or red badge next to the label and a status word; the view
 * model is used only to pick that word through t.
 */
package com.example.speed_check

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Badge
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// A row with a coloured badge, a spacer and a status label.
@Composable
fun StatusIndicator(label: String, isConnected: Boolean, viewModel: MainViewModel) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // isConnected true gives a green badge and false gives red, matching the word in the text
        // below.
        Badge(containerColor = if (isConnected) Color.Green else Color.Red)
        Spacer(modifier = Modifier.width(8.dp))
        // The label always comes first, followed by a colon and whichever word t returns for the
        // current state.
        Text("$label: ${if (isConnected) t("Connected", "연결됨", viewModel) else t("Disconnected", "연결 안됨", viewModel)}")
    }
}
