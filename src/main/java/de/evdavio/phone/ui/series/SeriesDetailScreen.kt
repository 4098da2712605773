package de.evdavio.phone.ui.series

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Tv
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

import de.evdavio.phone.data.model.Episode
import de.evdavio.phone.data.model.FavoriteType
import de.evdavio.phone.data.model.SeriesItem
import de.evdavio.phone.data.model.WatchType
import de.evdavio.phone.di.AppContainer
import de.evdavio.phone.ui.components.ResumeOrRestartDialog
import de.evdavio.phone.ui.player.PlayerActivity
import de.evdavio.phone.ui.theme.accent
import de.evdavio.phone.ui.theme.bgBase
import de.evdavio.phone.ui.theme.bgElevated
import de.evdavio.phone.ui.theme.bgGradientBottom
import de.evdavio.phone.ui.theme.bgGradientTop
import de.evdavio.phone.ui.theme.bgSurface
import de.evdavio.phone.ui.theme.danger
import de.evdavio.phone.ui.theme.textPrimary
import de.evdavio.phone.ui.theme.textSecondary
import de.evdavio.phone.ui.theme.textTertiary

import java.util.Locale

import kotlinx.coroutines.launch

// Serien-Detail-Screen — Cover links, Info und Episoden nach Staffeln rechts. Bei gespeicherter
// Position einer Folge wird "Weiterschauen" angeboten.
@Composable
fun SeriesDetailScreen(
    container: AppContainer,
    seriesId: Long,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    var series by remember { mutableStateOf<SeriesItem?>(null) }
    var isFavorite by remember { mutableStateOf(false) }
    // Ordered by season, then episode; "next" below relies on this order.
    var episodes by remember { mutableStateOf<List<Episode>>(emptyList()) }
    var episodesLoading by remember { mutableStateOf(true) }
    var episodesFailed by remember { mutableStateOf(false) }
    var pending by remember { mutableStateOf<PendingEpisodePlay?>(null) }

    LaunchedEffect(seriesId) {
        val s = container.repository.getSeries(seriesId)
        series = s
        isFavorite = container.repository.isFavorite(FavoriteType.SERIES, seriesId)
        // Stored episodes show at once; the provider refresh replaces them when it succeeds.
        episodes = container.repository.listEpisodes(seriesId)
        if (s != null) {
            runCatching { container.repository.loadEpisodes(s) }
                .onSuccess { episodes = it }
                .onFailure { episodesFailed = true }
        }
        episodesLoading = false
    }

    val s = series
    if (s == null) {
        Box(
            modifier = Modifier.fillMaxSize().background(bgBase),
            contentAlignment = Alignment.Center,
        ) {
            Text("Lade…", color = textTertiary)
        }
        return
    }

    val bySeason = episodes.groupBy { it.season }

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
            // Cover links
            Box(
                modifier = Modifier
                    .width(320.dp)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(14.dp))
                    .background(bgSurface),
                contentAlignment = Alignment.Center,
            ) {
                if (s.posterUrl != null) {
                    AsyncImage(
                        model = s.posterUrl,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Icon(
                        Icons.Outlined.Tv,
                        contentDescription = null,
                        modifier = Modifier.size(80.dp),
                        tint = textTertiary,
                    )
                }
            }
            // Info und Episoden rechts
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                item {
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
                        IconButton(
                            onClick = {
                                // The heart shows the state the repository returns.
                                scope.launch {
                                    isFavorite = container.repository.toggleFavorite(FavoriteType.SERIES, s.id)
                                }
                            },
                            modifier = Modifier
                                .size(44.dp)
                                .background(bgSurface, CircleShape),
                        ) {
                            Icon(
                                imageVector = if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                                contentDescription = "Favorit",
                                tint = if (isFavorite) accent else textSecondary,
                            )
                        }
                    }
                }
                item {
                    Text(s.name, color = textPrimary, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                }
                if (s.year != null || s.category != null) {
                    item {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            s.year?.let { MetaPill(it.toString()) }
                            s.category?.let { MetaPill(it) }
                        }
                    }
                }
                // A null rating counts as 0.0, so both a missing and a zero rating hide it.
                if ((s.rating ?: 0.0) > 0.0) {
                    item {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                Icons.Filled.Star,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = Color(0xFFFACC15),
                            )
                            Text(
                                "%.1f".format(Locale.GERMANY, s.rating),
                                modifier = Modifier.padding(start = 6.dp),
                                color = textPrimary,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
                s.plot?.let { plot ->
                    item {
                        Text(plot, color = textSecondary, fontSize = 14.sp, lineHeight = 20.sp)
                    }
                }
                if (episodes.isEmpty()) {
                    item {
                        when {
                            episodesLoading ->
                                Text("Lade Episoden…", color = textTertiary, fontSize = 13.sp)
                            episodesFailed ->
                                Text("Episoden konnten nicht geladen werden", color = danger, fontSize = 13.sp)
                        }
                    }
                }
                bySeason.forEach { (season, eps) ->
                    item(key = "season-$season") {
                        Text(
                            "Staffel $season",
                            modifier = Modifier.padding(top = 8.dp),
                            color = textPrimary,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    items(eps, key = { it.id }) { ep ->
                        EpisodeRow(
                            episode = ep,
                            onClick = {
                                // The next episode follows in the ordered list, across seasons.
                                val idx = episodes.indexOfFirst { it.id == ep.id }
                                val next = episodes.getOrNull(idx + 1)
                                scope.launch {
                                    val last = container.repository.lastWatchFor(WatchType.EPISODE, ep.id)
                                    // Only an unfinished episode more than 10 s in offers resuming.
                                    if (last != null && !last.completed && last.progressSec > 10) {
                                        pending = PendingEpisodePlay(ep, s, last.progressSec * 1000L, next)
                                    } else {
                                        playEpisode(context, ep, s, next, 0L)
                                    }
                                }
                            },
                        )
                    }
                }
            }
        }
    }

    // Each choice hides the dialog before starting the player; dismissing starts nothing.
    pending?.let { p ->
        ResumeOrRestartDialog(
            resumeFromMs = p.resumeMs,
            onResume = {
                pending = null
                playEpisode(context, p.episode, p.seriesItem, p.nextEp, p.resumeMs)
            },
            onRestart = {
                pending = null
                playEpisode(context, p.episode, p.seriesItem, p.nextEp, 0L)
            },
            onDismiss = { pending = null },
        )
    }
}

private fun episodeTitle(series: SeriesItem, ep: Episode): String =
    "${series.name} – S${ep.season}E${ep.episode}: ${ep.title}"

private fun playEpisode(
    context: Context,
    ep: Episode,
    series: SeriesItem,
    next: Episode?,
    startAtMs: Long,
) {
    PlayerActivity.start(
        context,
        ep.streamUrl,
        episodeTitle(series, ep),
        isLive = false,
        watchType = WatchType.EPISODE,
        itemId = ep.id,
        seriesId = series.id,
        startAtMs = startAtMs,
        nextUrl = next?.streamUrl,
        nextTitle = next?.let { episodeTitle(series, it) },
        nextItemId = next?.id,
    )
}

@Composable
private fun EpisodeRow(episode: Episode, onClick: () -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(bgSurface)
            .border(2.dp, if (focused) accent else Color.Transparent, RoundedCornerShape(10.dp))
            .focusable(interactionSource = interactionSource)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "E${episode.episode} · ${episode.title}",
            color = textPrimary,
            fontSize = 14.sp,
            maxLines = 1,
        )
    }
}

/**
 * A small rounded label with a border, used for the year and the category under the title.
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
