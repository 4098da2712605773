/*
 * Draws a one-row bottom bar of read-only status chips for the TV screen: user, activation status,
 * MAC address and server URL. TvBottomBar keeps the MAC in remembered state, shows a dash
 * placeholder first, and fills it once from readMacAddress in a launched effect. Each chip is
 * drawn by InfoPill. readMacAddress scans the network interfaces, preferring wlan0 over any other.
 */
package de.evdavio.phone.ui.components

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.evdavio.phone.ui.theme.bgSurface
import de.evdavio.phone.ui.theme.borderSubtle
import de.evdavio.phone.ui.theme.statusActive
import de.evdavio.phone.ui.theme.textPrimary
import java.net.NetworkInterface

/**
 * Chip row shown at the bottom of the TV screen. None of these pills are
 * interactive — they're read-only status indicators.
 */
@Composable
fun TvBottomBar(
    username: String?,
    status: String = "Aktiviert",
    serverUrl: String = "https://media-server.example",
    modifier: Modifier = Modifier,
) {
    val ctx = LocalContext.current
    // The placeholder stays visible until the effect finishes, and remains if the lookup returns
    // null.
    var mac by remember { mutableStateOf("--:--:--:--:--:--") }
    // Keyed on Unit, so the interface scan runs once when the bar enters composition and is not
    // repeated on recomposition.
    LaunchedEffect(Unit) {
        mac = readMacAddress(ctx) ?: "--:--:--:--:--:--"
    }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null username is shown as "Gast".
        InfoPill(
            icon = { Icon(Icons.Filled.AccountCircle, null, Modifier.size(14.dp), tint = textPrimary) },
            text = username ?: "Gast",
        )
        InfoPill(
            icon = { Icon(Icons.Filled.CheckCircle, null, Modifier.size(14.dp), tint = statusActive) },
            text = "Status: $status",
            borderColor = statusActive,
        )
        // The weighted spacer takes all leftover width, pushing the MAC and server chips to the
        // right edge.
        Spacer(Modifier.weight(1f))
        InfoPill(
            icon = { Icon(Icons.Filled.Smartphone, null, Modifier.size(14.dp), tint = textPrimary) },
            text = "MAC $mac",
        )
        InfoPill(
            icon = { Icon(Icons.Filled.Info, null, Modifier.size(14.dp), tint = textPrimary) },
            text = serverUrl,
        )
    }
}

@Composable
private fun InfoPill(
    icon: @Composable () -> Unit,
    text: String,
    borderColor: Color = borderSubtle,
) {
    // Clip and border use the same 8dp shape, so background and outline share the rounded corners.
    // Padding comes after the border, so it sits inside the outline.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(bgSurface)
            .border(1.dp, borderColor, RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon()
        // maxLines = 1 keeps every chip one line high, so a long server URL is cut rather than
        // wrapped.
        Text(text, color = textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}

/**
 * Reads the wlan0 MAC address, falling back to the first interface with a
 * non-empty hardware address. Returns null if none is found or the lookup fails.
 */
private fun readMacAddress(ctx: Context): String? {
    // runCatching is inline, so the returns inside leave readMacAddress directly. A thrown
    // exception is swallowed and falls through to return null.
    runCatching {
        val interfaces = NetworkInterface.getNetworkInterfaces()?.toList() ?: return null
        for (nif in interfaces) {
            // First pass considers only the interface named wlan0, compared case-insensitively.
            if (!nif.name.equals("wlan0", ignoreCase = true)) continue
            val bytes = nif.hardwareAddress ?: continue
            // Each byte becomes two uppercase hex digits joined by colons, e.g. bytes 10, 27, 255
            // give "0A:1B:FF".
            return bytes.joinToString(":") { "%02X".format(it) }
        }
        // Fallback pass returns the first interface, in enumeration order, whose hardware address
        // is present and non-empty.
        for (nif in interfaces) {
            val bytes = nif.hardwareAddress ?: continue
            if (bytes.isEmpty()) continue
            return bytes.joinToString(":") { "%02X".format(it) }
        }
    }
    // Reached when no interface qualifies or the lookup threw.
    return null
}
