/*
 * Draws a list of float samples as a line scaled so the smallest value touches the bottom edge and
 * the largest the top, with max and min printed at the left. Two tinted cards along the bottom
 * show the spread between max and min and the last sample. Min, max and last are computed once per
 * composition and shared by the canvas and the cards.
 */
package com.example.speed_check

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.dp

@Composable
fun LineChart(points: List<Float>, modifier: Modifier, color: Color, label: String, viewModel: MainViewModel) {
    // With an empty list the fallbacks give min 0 and max 1, so the labels read 0.00 and 1.00
    // while no path is drawn.
    val minVal = points.minOrNull() ?: 0f
    val maxVal = points.maxOrNull() ?: 1f
    // Avoid dividing by zero when all points share the same value
    val range = if (maxVal - minVal == 0f) 0.00001f else maxVal - minVal
    val lastVal = points.lastOrNull() ?: 0f
    // Unlike range this is not clamped, so equal points show a delta of 0.00.
    val delta = maxVal - minVal

    Box(modifier = modifier) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val width = size.width
            val height = size.height
            // With one point only index 0 is drawn, so it sits at x 0.
            val spacing = if (points.size > 1) width / (points.size - 1) else width

            val nativeCanvas = drawContext.canvas.nativeCanvas
            val paint = Paint().apply {
                this.color = android.graphics.Color.GRAY
                textSize = 30f
            }
            nativeCanvas.drawText("%.2f".format(maxVal), 10f, 35f, paint)
            nativeCanvas.drawText("%.2f".format(minVal), 10f, height - 10f, paint)

            val path = Path()
            points.forEachIndexed { index, value ->
                val x = index * spacing
                // Canvas y grows downward, hence the subtraction; with min 2, max 6 and height
                // 100, value 5 gives y = 100 - 3/4 * 100 = 25.
                val y = height - (value - minVal) / range * height
                if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            drawPath(path, color, style = Stroke(width = 3.dp.toPx()))
        }

        // The extra 60dp start padding keeps this card clear of the min label at the bottom-left.
        Card(
            modifier = Modifier.align(Alignment.BottomStart).padding(4.dp).padding(start = 60.dp),
            colors = CardDefaults.cardColors(containerColor = color.copy(alpha = 0.1f))
        ) {
            Text(
                text = "Delta: %.2f m".format(delta),
                modifier = Modifier.padding(4.dp),
                color = color,
                style = MaterialTheme.typography.labelSmall
            )
        }

        Card(
            modifier = Modifier.align(Alignment.BottomEnd).padding(4.dp),
            colors = CardDefaults.cardColors(containerColor = color.copy(alpha = 0.1f))
        ) {
            Text(
                text = t("Now: ", "현재: ", viewModel) + "%.2f".format(lastVal),
                modifier = Modifier.padding(4.dp),
                color = color,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
