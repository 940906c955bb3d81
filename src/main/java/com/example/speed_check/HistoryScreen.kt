/*
 * Renders the recorded session held by MainViewModel. With no points it shows only a placeholder.
 * Otherwise it shows a header row, an altitude line chart and a track path graph stacked in one
 * column. The only local state is manualZoomScale, which the two zoom buttons change and PathGraph
 * reads, so each tap recomposes the graph with the new scale.
 */
package com.example.speed_check

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Shows the recorded session's start time, interval, point count, altitude chart and track path.
@Composable
fun HistoryScreen(viewModel: MainViewModel) {
    val sessionPoints = viewModel.sessionPoints
    val recordingStartTime = viewModel.recordingStartTime // 1. 가져오기
    
    // A null list and an empty list both take this branch. Because it returns before remember is
    // reached, the zoom scale is not kept while there is no data and starts again at 1.0 once
    // points appear.
    if (sessionPoints.isNullOrEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(t("No recorded data to display.", "표시할 데이터가 없습니다.", viewModel))
        }
        return
    }

    // 2. 포맷 정의
    val timeFormatter = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

    // 3. 문자열 변환 (값이 없으면 기본값 문자열 처리)
    val startTimeString = recordingStartTime?.let { 
        // Date(long) reads recordingStartTime as epoch milliseconds.
        timeFormatter.format(Date(it)) 
    } ?: "--:--:--"
    
    // 궤적 그래프 수동 확대 배율 (확대/축소 버튼마다 1.5배씩 변경)
    var manualZoomScale by remember { mutableFloatStateOf(1.0f) }
    
    Column(
        Modifier.fillMaxSize().padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // recordingStart 시간, 간격, 포인트 수 표시 (양끝 정렬)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(t("Start: ", "시작: ", viewModel) + startTimeString, style = MaterialTheme.typography.labelSmall)
            // The interval is printed as stored with an "s" suffix, so a value of 5 shows as "5s".
            Text(t("Interval: ", "간격: ", viewModel) + "${viewModel.recordingInterval}s", style = MaterialTheme.typography.labelSmall)
            Text(t("Points: ", "포인트: ", viewModel) + "${sessionPoints.size}", style = MaterialTheme.typography.labelSmall)
        }
        Text(t("Altitude Profile (m)", "고도 프로필 (m)", viewModel), style = MaterialTheme.typography.titleMedium)
        // Each point's altitude is converted to Float and kept in recording order. Weight 1f here
        // against 1.5f on PathGraph splits the leftover height 2:3, so the chart gets 40% and the
        // path gets 60%.
        LineChart(
            points = sessionPoints.map { it.data.altitude.toFloat() },
            modifier = Modifier
                .weight(1f) // 가용 공간 사용
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            color = MaterialTheme.colorScheme.primary,
            label = t("Elev", "고도", viewModel),
            viewModel = viewModel
        )

        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(t("Track Path (Lon/Lat)", "이동 궤적 (경위도)", viewModel), modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)

            // The scale is not bounded in this code. From 1.0, two taps in give 2.25, and one tap
            // out then returns it to 1.5.
            IconButton(
                onClick = { manualZoomScale = manualZoomScale * 1.5f }
            ) {
                Icon(
                    imageVector = ImageVector.vectorResource(id = R.drawable.ic_zoom_in_24),
                    contentDescription = "Zoom In"
                )
            }

            IconButton(
                onClick = { manualZoomScale = manualZoomScale / 1.5f }
            ) {
                Icon(
                    imageVector = ImageVector.vectorResource(id = R.drawable.ic_zoom_out_24),
                    contentDescription = "Zoom Out"
                )
            }
        }
        // PathGraph receives the full point list rather than only the altitudes, together with the
        // current zoom scale.
        PathGraph(
            points = sessionPoints,
            manualZoomScale = manualZoomScale,
            modifier = Modifier
                .weight(1.5f) // 상단보다 넓은 공간 사용
                .fillMaxWidth()
                .padding(bottom = 16.dp),
            color = MaterialTheme.colorScheme.secondary,
            viewModel = viewModel
        )
    }
}
