/*
 * Shows the details of one movie, loaded by id from the app container's repository: the poster on
 * the left, and title, meta pills, plot and a play button on the right. A LaunchedEffect keyed on
 * the id fills remembered state with the item, the favorite flag and a resume position taken from
 * the last watch record. Until the item is set, only a loading text is drawn and the function
 * returns early. The play button starts PlayerActivity at zero, or, when a resume position exists,
 * opens ResumeOrRestartDialog, whose callbacks start the player at that position or at zero.
 */
package de.evdavio.phone.ui.movies

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage

import de.evdavio.phone.data.model.FavoriteType
import de.evdavio.phone.data.model.VodItem
import de.evdavio.phone.data.model.WatchType
import de.evdavio.phone.di.AppContainer
import de.evdavio.phone.ui.components.ResumeOrRestartDialog
import de.evdavio.phone.ui.player.PlayerActivity
import de.evdavio.phone.ui.theme.accent
import de.evdavio.phone.ui.theme.accentGradientEnd
import de.evdavio.phone.ui.theme.accentGradientStart
import de.evdavio.phone.ui.theme.bgBase
import de.evdavio.phone.ui.theme.bgElevated
import de.evdavio.phone.ui.theme.bgGradientBottom
import de.evdavio.phone.ui.theme.bgGradientTop
import de.evdavio.phone.ui.theme.bgSurface
import de.evdavio.phone.ui.theme.textPrimary
import de.evdavio.phone.ui.theme.textSecondary
import de.evdavio.phone.ui.theme.textTertiary

import java.util.Locale

import kotlinx.coroutines.launch

// Filme-Detail-Screen — Plakat links, Info rechts, Favoriten-Herz und
// "Abspielen"-Button. Bei gespeicherter Position wird "Weiterschauen" angeboten.
@Composable
fun MovieDetailScreen(
    container: AppContainer,
    movieId: Long,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Null means not loaded yet. If getVod yields null, the screen keeps showing the loading text.
    var movie by remember { mutableStateOf<VodItem?>(null) }
    val favoriteState = remember { mutableStateOf(false) }
    var isFavorite by favoriteState
    // Zero means nothing to resume. Any positive value switches the button label and makes a click
    // open the dialog instead of the player.
    var resumeFromMs by remember { mutableStateOf(0L) }
    var showResumeDialog by remember { mutableStateOf(false) }

    // Keyed on movieId, so it runs again for a new id and is cancelled when the screen leaves
    // composition. The three repository calls run one after another in this coroutine.
    LaunchedEffect(movieId) {
        movie = container.repository.getVod(movieId)
        isFavorite = container.repository.isFavorite(FavoriteType.MOVIE, movieId)
        val last = container.repository.lastWatchFor(WatchType.MOVIE, movieId)
        // Resume is offered only if a record exists, is not completed, and has more than 10
        // seconds of progress. Example: progressSec 754 gives 754000 ms, while progressSec 10
        // gives 0 and the button reads "Abspielen". The Long literal makes the product a Long.
        resumeFromMs = if (last != null && !last.completed && last.progressSec > 10) {
            last.progressSec * 1000L
        } else 0L
    }

    // Copied to a local val because the delegated property cannot be smart-cast. Below this check,
    // m is non-null.
    val m = movie
    if (m == null) {
        Box(
            modifier = Modifier.fillMaxSize().background(bgBase),
            contentAlignment = Alignment.Center,
        ) {
            Text("Lade…", color = textTertiary)
        }
        // Returning here also skips the dialog block at the end, which needs m.
        return
    }

    // The outer Box only paints the vertical background gradient behind the two-column row.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(bgGradientTop, bgBase, bgGradientBottom),
                ),
            ),
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(40.dp),
            horizontalArrangement = Arrangement.spacedBy(36.dp),
        ) {
            // Kinoplakat links
            Box(
                modifier = Modifier
                    .width(320.dp)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(14.dp))
                    .background(bgSurface),
                contentAlignment = Alignment.Center,
            ) {
                // With no poster URL a placeholder movie icon is drawn. While an image loads, the
                // box's surface color shows behind it.
                if (m.posterUrl != null) {
                    AsyncImage(
                        model = m.posterUrl,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Icon(
                        Icons.Outlined.Movie,
                        contentDescription = null,
                        modifier = Modifier.size(80.dp),
                        tint = textTertiary,
                    )
                }
                // A null rating counts as 0.0, so no badge appears for null, zero or negative
                // ratings. Because it is declared after the image in the same Box, it is drawn on
                // top, in the top-end corner.
                if ((m.rating ?: 0.0) > 0.0) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(12.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(Color.Black.copy(alpha = 0.7f))
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                Icons.Filled.Star,
                                contentDescription = null,
                                modifier = Modifier.size(12.dp),
                                tint = Color(0xFFFACC15),
                            )
                            // Locale.GERMANY gives a comma decimal separator with one digit, e.g.
                            // 7.4 becomes "7,4" and 8.0 becomes "8,0".
                            Text(
                                "%.1f".format(Locale.GERMANY, m.rating),
                                modifier = Modifier.padding(start = 4.dp),
                                color = Color.White,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
            }
            // Info rechts
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // SpaceBetween pushes the back button to the left edge and the favorite heart to
                // the right edge of the info column.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    IconButton(
                        onClick = onBack,
                        modifier = Modifier
                            .size(44.dp)
                            .background(bgSurface, CircleShape),
                    ) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = textSecondary)
                    }
                    // The toggle runs in a coroutine from rememberCoroutineScope, which is
                    // cancelled when the screen leaves composition. The new flag reaches the icon
                    // only through favoriteState.
                    IconButton(
                        onClick = {
                            scope.launch {
                                container.toggleMovieFavorite(m, favoriteState)
                            }
                        },
                        modifier = Modifier
                            .size(44.dp)
                            .background(bgSurface, CircleShape),
                    ) {
                        // Icon and tint both follow isFavorite: filled accent heart when set,
                        // outlined secondary heart otherwise.
                        Icon(
                            imageVector = if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                            contentDescription = "Favorit",
                            tint = if (isFavorite) accent else textSecondary,
                        )
                    }
                }
                Text(m.name, color = textPrimary, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A null year or category adds no pill. If both are null, the row is empty.
                    m.year?.let { MetaPill(it.toString()) }
                    m.category?.let { MetaPill(it) }
                }
                // Without a plot no text is drawn, and the spacing goes straight from the pills to
                // the spacer.
                m.plot?.let {
                    Text(
                        it,
                        color = textSecondary,
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                    )
                }
                Spacer(Modifier.height(8.dp))
                // The Button inside has a transparent container color, so this gradient shows
                // through it. Both use a 28dp corner radius, half the 56dp height, which gives
                // fully rounded ends.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp)
                        .clip(RoundedCornerShape(28.dp))
                        .background(
                            Brush.horizontalGradient(
                                listOf(accentGradientStart, accentGradientEnd),
                            ),
                        ),
                ) {
                    // Same condition as the label: a positive resume position opens the dialog,
                    // otherwise the player starts at zero right away.
                    Button(
                        onClick = {
                            if (resumeFromMs > 0) {
                                showResumeDialog = true
                            } else {
                                // Every start call passes isLive false and WatchType.MOVIE with
                                // the movie id, the same values used in both dialog callbacks.
                                PlayerActivity.start(
                                    context = context,
                                    url = m.streamUrl,
                                    title = m.name,
                                    isLive = false,
                                    watchType = WatchType.MOVIE,
                                    itemId = m.id,
                                    startAtMs = 0L,
                                )
                            }
                        },
                        modifier = Modifier.fillMaxSize(),
                        shape = RoundedCornerShape(28.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
                    ) {
                        Icon(Icons.Filled.PlayArrow, contentDescription = null, tint = Color.White)
                        // The label uses the same test as the click handler, so "Weiterschauen" is
                        // shown exactly when a click opens the dialog.
                        Text(
                            if (resumeFromMs > 0) "Weiterschauen" else "Abspielen",
                            modifier = Modifier.padding(start = 10.dp),
                            color = Color.White,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
    }

    // Placed after the main Box, so it composes on top of the layout. Each callback clears
    // showResumeDialog first, and onDismiss only closes it without starting playback.
    if (showResumeDialog) {
        ResumeOrRestartDialog(
            resumeFromMs = resumeFromMs,
            onResume = {
                showResumeDialog = false
                PlayerActivity.start(
                    context = context,
                    url = m.streamUrl,
                    title = m.name,
                    isLive = false,
                    watchType = WatchType.MOVIE,
                    itemId = m.id,
                    startAtMs = resumeFromMs,
                )
            },
            onRestart = {
                showResumeDialog = false
                PlayerActivity.start(
                    context = context,
                    url = m.streamUrl,
                    title = m.name,
                    isLive = false,
                    watchType = WatchType.MOVIE,
                    itemId = m.id,
                    startAtMs = 0L,
                )
            },
            onDismiss = { showResumeDialog = false },
        )
    }
}

/**
 * Small bordered chip used for the year and category in the meta row. The text is shown as given,
 * with no shortening.
 */
@Composable
private fun MetaPill(text: String) {
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = bgElevated,
        border = BorderStroke(1.dp, bgSurface),
    ) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
            color = textSecondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
