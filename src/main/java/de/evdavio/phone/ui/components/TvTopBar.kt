/*
 * Draws a full-width header with the app name on the left and a clock on the right. The clock
 * string sits in remembered state, and a coroutine rewrites it every 30 seconds. Compose cancels
 * that coroutine when the bar leaves the composition, so the endless loop ends with it.
 */
package de.evdavio.phone.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.evdavio.phone.ui.theme.accent
import de.evdavio.phone.ui.theme.textPrimary

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.delay

/**
 * Schmale Kopfzeile: App-Name links, aktuelle Uhrzeit rechts.
 */
@Composable
fun TvTopBar(modifier: Modifier = Modifier) {
    // Filled at once, so the first frame shows a time before the loop has run.
    var time by remember { mutableStateOf(currentTime()) }
    // Keyed on Unit, so recomposition never restarts the loop.
    LaunchedEffect(Unit) {
        // Refreshed every 30 s, so the shown minute lags the real one by at most half a minute.
        while (true) {
            time = currentTime()
            delay(30_000)
        }
    }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "CheckTV",
            color = accent,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
        )
        // The weighted spacer pushes the clock to the right edge.
        Spacer(Modifier.weight(1f))
        Text(
            text = time,
            color = textPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Gives device-local 24-hour time such as "14:05", using a new formatter on each call.
 */
private fun currentTime(): String = SimpleDateFormat("HH:mm", Locale.GERMANY).format(Date())
