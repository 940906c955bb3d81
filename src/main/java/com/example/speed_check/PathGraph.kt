package com.example.speed_check

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.min
import kotlin.math.pow

// Draws a GPS track on a canvas, centered on the current position, with a scale bar,
// start and current markers and a distance-from-start card.
@Composable
fun PathGraph(
    points: List<GpsDataWithTime>, 
    manualZoomScale: Float, // Only the user's manual factor
    modifier: Modifier, 
    color: Color,
    viewModel: MainViewModel
) {
    // first() and last() below throw on an empty list, so nothing is drawn until a fix exists.
    if (points.isEmpty()) return
    
    // last() is treated as the current position and first() as the start.
    val currentPos = points.last().data
    val lastLat = currentPos.latitude
    val lastLon = currentPos.longitude
    
    val firstPos = points.first().data
    val distFromStart = calculateDistance(firstPos.latitude, firstPos.longitude, currentPos.latitude, currentPos.longitude)
    
    // A degree of longitude spans cos(latitude) times the metres of a degree of latitude.
    val lonFactor = cos(Math.toRadians(lastLat))

    // Auto-scale range
    var maxDiff = 0.0000001
    // Largest latitude or (scaled) longitude offset from the current position; it starts above
    // zero so a single point or a stationary track cannot divide by zero.
    points.forEach { p ->
        val dLat = abs(p.data.latitude - lastLat)
        // Scaling by lonFactor puts both axes in latitude degrees. At latitude 60 the cosine is
        // 0.5, so a 0.002° longitude offset counts as 0.001.
        val dLon = abs(p.data.longitude - lastLon) * lonFactor
        if (dLat > maxDiff) maxDiff = dLat
        if (dLon > maxDiff) maxDiff = dLon
    }

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val width = size.width
            val height = size.height
            val centerX = width / 2f
            val centerY = height / 2f
            
            // Auto scale + manual zoom
            val autoScale = (min(width, height) / 2.0 * 0.9) / maxDiff
            // Pixels per degree of latitude: the farthest point lands at 90% of half the shorter
            // side, e.g. 1000x800 px with maxDiff 0.001 gives 360000 before manual zoom.
            val scale = (autoScale * manualZoomScale).toFloat()
            
            val path = Path()
            points.forEachIndexed { index, p ->
                val x = centerX + (((p.data.longitude - lastLon) * lonFactor).toFloat() * scale)
                // Latitude grows north while screen y grows down, hence the subtraction.
                val y = centerY - ((p.data.latitude - lastLat).toFloat() * scale)
                // Only the first point starts the path. Every later point joins the previous one
                // with a straight segment, so a gap in the track is drawn as a line.
                if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            
            drawPath(
                path = path,
                color = color,
                style = Stroke(width = 4.dp.toPx())
            )
            
            // Start point (Green) & Current point (Red)
            val sx = centerX + (((firstPos.longitude - lastLon) * lonFactor).toFloat() * scale)
            // The start marker uses the same transform as the path. With a manual zoom above 1 /
            // 0.9 (about 1.11), the farthest points, possibly including the start, land beyond the
            // canvas bounds.
            val sy = centerY - ((firstPos.latitude - lastLat).toFloat() * scale)
            drawCircle(Color.Green, 6.dp.toPx(), Offset(sx, sy))
            
            // Offsets are measured from the last point, so the current position is always the
            // canvas center.
            drawCircle(Color.Red, 6.dp.toPx(), Offset(centerX, centerY))
            
            // Scale Bar
            val metersPerDegree = 111320f
            // Dividing by 111320 m per degree of latitude turns pixels per degree into pixels per
            // metre. For example, 360000 px per degree gives about 3.23 px per metre.
            val currentPixelsPerMeter = scale / metersPerDegree
            
            // A zero or negative manual zoom would leave log10 undefined below.
            if (currentPixelsPerMeter > 0) {
                val targetBarWidthPixels = 100f
                // At 3.23 px per metre, the 100 px target is about 30.9 m. That snaps to 20 m,
                // which gives a bar of about 64.7 px.
                val targetMeters = targetBarWidthPixels / currentPixelsPerMeter
                // Snaps a 100 px target to 1, 2 or 5 times a power of ten, e.g. 340 m gives
                // magnitude 100, normalized 3.4, so 200 m.
                val magnitude = 10.0.pow(floor(log10(targetMeters.toDouble()))).toFloat()
                val normalized = targetMeters / magnitude
                val roundedMeters = when {
                    normalized < 2f -> 1f
                    normalized < 5f -> 2f
                    else -> 5f
                } * magnitude
                // After rounding down, the bar stays between 40 and 100 px wide.
                val barWidthPixels = roundedMeters * currentPixelsPerMeter
                
                val margin = 20f
                // The margin, offset and stroke width are raw pixels, not dp, so their on-screen
                // size shrinks as screen density rises.
                val barY = height - 40f
                drawLine(
                    color = Color.Gray,
                    start = Offset(margin, barY),
                    end = Offset(margin + barWidthPixels, barY),
                    strokeWidth = 4f
                )
                // Values of 1 m or more are truncated to whole metres; smaller ones show two
                // decimals.
                drawContext.canvas.nativeCanvas.drawText(
                    "${if (roundedMeters >= 1) roundedMeters.toInt() else String.format("%.2f", roundedMeters)} m",
                    margin,
                    barY - 10f,
                    android.graphics.Paint().apply {
                        this.color = android.graphics.Color.GRAY
                        // textSize is also in raw pixels, and a new Paint is built on every draw.
                        textSize = 30f
                    }
                )
            }
        }

        // Info card overlay
        Column(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
                // Straight-line distance from the first to the current point, not the length
                // travelled along the track.
                Text(
                    text = t("Dist from Start: ", "시작점 거리: ", viewModel) + String.format("%.2f m", distFromStart),
                    modifier = Modifier.padding(4.dp),
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}
