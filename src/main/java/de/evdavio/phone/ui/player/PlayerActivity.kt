/*
 * Plays a stream URL full screen in a Media3 ExoPlayer, inside a view tree built in code: a
 * loading spinner, an error overlay with retry and close, a channel title banner and an optional
 * next-episode button. Callers use the companion start. It either hands the URL to an external app
 * chooser or packs the URL, flags, ids and resume position into intent extras that later steps
 * read back. onCreate builds the views, checks the connection limit and then calls safeInit.
 * safeInit builds and starts the player and attaches a listener that drives the spinner, the error
 * overlay, the one-second position poll and the end-of-video path. Position and duration are
 * copied into fields on pause and release, so retry and the watch-history entry written on destroy
 * or episode change still have them after the player is gone. On live streams the D-pad up and
 * down keys switch channels on the same player; on VOD left and right seek ten seconds.
 */
package de.evdavio.phone.ui.player

import android.annotation.SuppressLint
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.annotation.OptIn
import androidx.appcompat.app.AlertDialog
import androidx.core.os.HandlerCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView

import de.evdavio.phone.CheckTvApp
import de.evdavio.phone.data.model.ConnectionStatus
import de.evdavio.phone.data.model.WatchEntry
import de.evdavio.phone.data.model.WatchType

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first

/**
 * ExoPlayer-basierter Vollbild-Player mit NextRenderersFactory (Fallback auf Default-Renderer)
 * und DefaultHttpDataSource mit eigenem User-Agent und Redirect-Toleranz.
 */
class PlayerActivity : ComponentActivity() {

    /**
     * Views are created in onCreate rather than inflated, so these stay uninitialized until then.
     */
    private lateinit var playerView: PlayerView
    private lateinit var loadingView: ProgressBar
    private lateinit var errorOverlay: LinearLayout
    private lateinit var errorText: TextView
    /**
     * Null before safeInit succeeds and after releasePlayer; every use goes through a null check.
     */
    private var player: ExoPlayer? = null

    /**
     * Start position from the intent in milliseconds; zero plays from the beginning and skips the
     * seek.
     */
    private var startAtMs: Long = 0L
    /**
     * Last known playback position, refreshed in onPause and releasePlayer; retry resumes here and
     * the watch history stores it in seconds.
     */
    private var lastPositionMs: Long = 0L
    /**
     * Only overwritten with positive durations, because ExoPlayer reports a negative unset value
     * until the length is known; zero keeps the entry from being judged by ratio.
     */
    private var durationMs: Long = 0L
    /**
     * Set when the player reaches its end or the next episode starts; recordWatchHistory then
     * marks the entry completed regardless of position.
     */
    private var ended: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        hideSystemUi()

        // Read once here to shape the controller; later methods read the same extra again from the
        // intent rather than from a field.
        val isLive = intent.getBooleanExtra(EXTRA_IS_LIVE, false)

        playerView = PlayerView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
            useController = true
            controllerShowTimeoutMs = 3500
            // Subtitle/Audio-Track-Buttons sichtbar machen
            setShowSubtitleButton(true)
            // Bei Live-Streams aktiv neutralisieren was nicht passt
            setShowFastForwardButton(!isLive)
            // Seek buttons are hidden on live streams; the key handler likewise only seeks when
            // not live.
            setShowRewindButton(!isLive)
            // The player never holds a playlist, so next, previous and shuffle are hidden; episode
            // change uses its own button.
            setShowNextButton(false)
            setShowPreviousButton(false)
            setShowShuffleButton(false)
            setBackgroundColor(android.graphics.Color.BLACK)
        }

        loadingView = ProgressBar(this).apply {
            // Fixed 120 by 120 pixel spinner centred over the video, shown while loading or
            // buffering and hidden on ready or error.
            layoutParams = FrameLayout.LayoutParams(120, 120, Gravity.CENTER)
            isIndeterminate = true
        }

        // Banner shown only after a live channel switch, with the new channel name for three
        // seconds; it starts hidden, holding the intent's title.
        titleView = TextView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.TOP,
            ).also { it.topMargin = 32; it.leftMargin = 48; it.rightMargin = 48 }
            setTextColor(android.graphics.Color.WHITE)
            textSize = 14f
            setShadowLayer(4f, 0f, 1f, android.graphics.Color.BLACK)
            text = intent.getStringExtra(EXTRA_TITLE) ?: ""
            visibility = android.view.View.GONE
        }

        errorOverlay = LinearLayout(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER,
            )
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(0xCC000000.toInt())
            visibility = View.GONE
            setPadding(64, 64, 64, 64)
        }
        errorText = TextView(this).apply {
            setTextColor(android.graphics.Color.WHITE)
            textSize = 15f
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, 32)
        }
        // Retry tears down the current player and builds a fresh one at the last known position,
        // e.g. an error at 754000 ms restarts there; with no progress it falls back to the
        // intent's start position.
        val retryBtn = android.widget.Button(this).apply {
            text = "Erneut versuchen"
            setOnClickListener {
                errorOverlay.visibility = View.GONE
                loadingView.visibility = View.VISIBLE
                releasePlayer()
                // Uses streamUrl rather than the intent URL, so after a channel switch retry
                // reloads the channel now showing.
                safeInit(streamUrl, if (lastPositionMs > 0) lastPositionMs else startAtMs)
            }
        }
        val closeBtn = android.widget.Button(this).apply {
            text = "Schliessen"
            setOnClickListener { finish() }
        }
        errorOverlay.addView(errorText)
        errorOverlay.addView(retryBtn)
        errorOverlay.addView(closeBtn)

        // Netflix-Style "Nächste Folge" Button — nur wenn Nachfolger-Daten gesetzt sind.
        val nextUrl = intent.getStringExtra(EXTRA_NEXT_URL)
        // The button only exists when the intent names a following episode; otherwise
        // nextEpisodeButton stays null and the poll and click paths return early.
        if (!nextUrl.isNullOrEmpty()) {
            nextEpisodeButton = android.widget.Button(this).apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.END or Gravity.BOTTOM,
                ).also {
                    it.setMargins(0, 0, 64, 120)
                }
                // Gradient (pink → lila)
                val gradient = android.graphics.drawable.GradientDrawable().apply {
                    shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                    cornerRadius = 80f         // pillen-förmig
                    gradientType = android.graphics.drawable.GradientDrawable.LINEAR_GRADIENT
                    orientation = android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT
                    colors = intArrayOf(0xFFE91E63.toInt(), 0xFF9C27B0.toInt())
                    setStroke(2, 0x33FFFFFF)
                }
                background = gradient
                stateListAnimator = null
                text = "Naechste Folge ▶"
                setTextColor(android.graphics.Color.WHITE)
                textSize = 14f
                isAllCaps = false
                setPadding(56, 24, 56, 24)
                elevation = 12f
                visibility = View.GONE
                setOnClickListener { startNextEpisode() }
            }
        }

        // Children stack in add order, so the error overlay added last covers the video, spinner,
        // title and next button.
        val root = FrameLayout(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
            setBackgroundColor(android.graphics.Color.BLACK)
            addView(playerView)
            addView(loadingView)
            addView(titleView)
            nextEpisodeButton?.let { addView(it) }
            addView(errorOverlay)
        }
        setContentView(root)

        // Without a URL no player is created and the error overlay is the only content.
        val url = intent.getStringExtra(EXTRA_URL)
        if (url.isNullOrEmpty()) {
            showError("Keine Stream-URL angegeben.")
            return
        }

        // Sessionlimit-Check vor dem Start.
        // Ist das Limit erreicht → Dialog mit „Trotzdem starten" / „Abbrechen".
        streamUrl = url
        // Stored in the field for the retry fallback; the parameter of safeInit shadows this name.
        this.startAtMs = intent.getLongExtra(EXTRA_START_AT_MS, 0L)
        // Seeds the position so that a destroy before any playback still records the requested
        // start point.
        lastPositionMs = startAtMs
        loadingView.visibility = View.VISIBLE
        // The status call suspends, so the check runs in the lifecycle scope and the player is
        // built only after it answers.
        lifecycleScope.launch {
            val app = applicationContext as CheckTvApp
            val status = app.container.repository.connectionStatus()
            // A null status counts as no limit, and playback starts at once.
            if (status != null && status.limitReached) {
                showConnectionWarning(status) { safeInit(url, startAtMs) }
            } else {
                safeInit(url, startAtMs)
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must pick a button: proceeding runs onProceed,
     * cancelling finishes the activity without building a player.
     */
    private fun showConnectionWarning(status: ConnectionStatus, onProceed: () -> Unit) {
        loadingView.visibility = View.GONE
        // Placeholders are filled from the status, e.g. active 2 and max 2 give "(2 von 2
        // Verbindungen genutzt)".
        val msg = "Du bist auf einem anderen Geraet bereits online ({active} von {max} Verbindungen genutzt).\n\nWenn Du hier startest, wird die andere Sitzung eventuell unterbrochen."
            .replace("{active}", status.active.toString())
            .replace("{max}", status.max.toString())
        AlertDialog.Builder(this)
            .setTitle("Verbindungs-Limit erreicht")
            .setMessage(msg)
            .setCancelable(false)
            .setPositiveButton("Trotzdem starten") { _, _ -> onProceed() }
            .setNegativeButton("Abbrechen") { _, _ -> finish() }
            .show()
    }

    /**
     * Any throwable from building the player becomes an error overlay showing its class name and
     * message, instead of ending the activity.
     */
    private fun safeInit(url: String, startAtMs: Long) {
        try {
            initializePlayer(url, startAtMs)
        } catch (t: Throwable) {
            showError("Player-Init fehlgeschlagen.\n\n${t.javaClass.simpleName}: ${t.message}")
        }
    }

    /**
     * Builds the pipeline in order: HTTP source, media source factory, renderers, track selector
     * and buffer policy. Then it creates the player, loads the single item and registers the state
     * listener.
     */
    @OptIn(UnstableApi::class)
    private fun initializePlayer(url: String, startAtMs: Long) {
        // HTTP-DataSource mit eigenem User-Agent, langen Timeouts und Redirect-Toleranz
        val httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent(USER_AGENT)
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(30_000)
            .setReadTimeoutMs(30_000)
            .setKeepPostFor302Redirects(true)

        // Routes every media source through the HTTP factory above, so user agent, timeouts and
        // redirect rules apply to manifests and segments alike.
        val msFactory = DefaultMediaSourceFactory(this)
            .setDataSourceFactory(httpFactory)

        // NextRenderersFactory, bei Fehler Default-Renderer
        val factory = try {
            // Extension renderers are preferred with decoder fallback on, so if one decoder fails
            // to initialise the next capable one is tried.
            io.github.anilbeesetti.nextlib.media3ext.ffdecoder.NextRenderersFactory(this)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
                .setEnableDecoderFallback(true)
        } catch (t: Throwable) {
            android.util.Log.e("CheckTV", "NextRenderersFactory failed, using default", t)
            // Fallback with extension renderers off, using only the built-in decoders.
            DefaultRenderersFactory(this)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)
                .setEnableDecoderFallback(true)
        }

        // Track-Selektor: Audio-/Video-Constraints bei Bedarf überschreiten, kein Tunneling
        val trackSelector = DefaultTrackSelector(this).apply {
            // Letting the selector exceed constraints means a track over the device limits is
            // still chosen instead of leaving audio or video unselected.
            setParameters(
                buildUponParameters()
                    .setExceedAudioConstraintsIfNecessary(true)
                    .setExceedVideoConstraintsIfNecessary(true)
                    .setTunnelingEnabled(false)
            )
        }

        // Live-Streams: kleinere Buffer. VOD: grössere Buffer.
        val isLiveStream = intent.getBooleanExtra(EXTRA_IS_LIVE, false)
        // Live: playback starts once 1.5 s is buffered, or 3 s after a stall, and the buffer stays
        // between 8 and 30 s; time thresholds take priority over byte limits.
        val loadControl = if (isLiveStream) {
            androidx.media3.exoplayer.DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    /* minBufferMs */ 8_000,
                    /* maxBufferMs */ 30_000,
                    /* bufferForPlaybackMs */ 1_500,
                    /* bufferForPlaybackAfterRebufferMs */ 3_000,
                )
                .setPrioritizeTimeOverSizeThresholds(true)
                .build()
        } else {
            // VOD: a larger buffer of 15 to 50 s, starting at 2 s and resuming after a stall at 5
            // s.
            androidx.media3.exoplayer.DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    /* minBufferMs */ 15_000,
                    /* maxBufferMs */ 50_000,
                    /* bufferForPlaybackMs */ 2_000,
                    /* bufferForPlaybackAfterRebufferMs */ 5_000,
                )
                .setPrioritizeTimeOverSizeThresholds(true)
                .build()
        }

        // The player is built on the thread running this method, which is the main thread, so
        // listener callbacks that touch views arrive there.
        val exo = ExoPlayer.Builder(this, factory)
            .setMediaSourceFactory(msFactory)
            .setTrackSelector(trackSelector)
            .setLoadControl(loadControl)
            .build()
        player = exo
        playerView.player = exo

        // Aktuelle Wiedergabegeschwindigkeit aus Settings uebernehmen
        // Live-Streams sind immer 1.0 — Geschwindigkeits-Hack nur fuer VOD.
        // runBlocking holds the main thread until the speed setting emits its first value.
        val speed = if (isLiveStream) 1.0f else runBlocking {
            val app = applicationContext as CheckTvApp
            app.container.settings.playbackSpeed.first()
        }
        exo.playbackParameters = androidx.media3.common.PlaybackParameters(speed)

        // MediaItem mit explizitem MIME-Type, damit ExoPlayer das richtige MediaSource wählt
        val mediaItem = MediaItem.Builder()
            .setUri(url)
            .also { builder -> inferMimeType(url)?.let { builder.setMimeType(it) } }
            .build()
        exo.setMediaItem(mediaItem)
        exo.prepare()
        // Seeks only for a positive start, e.g. 754000 resumes at 12:34.
        if (startAtMs > 0) exo.seekTo(startAtMs)
        exo.playWhenReady = true

        // Channel-laden für D-Pad-Switching (nur Live)
        if (isLiveStream) loadChannelListForSwitching()

        // STATE_READY is reached again after every rebuffer and seek, so the poll start below
        // removes before posting to avoid a second loop.
        exo.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    Player.STATE_BUFFERING -> loadingView.visibility = View.VISIBLE
                    Player.STATE_READY -> {
                        loadingView.visibility = View.GONE
                        errorOverlay.visibility = View.GONE
                        // Dauer als Snapshot festhalten
                        val d = exo.duration
                        if (d > 0) durationMs = d
                        // Polling-Runnable starten (idempotent: erst entfernen, dann neu setzen)
                        mainHandler.removeCallbacks(positionPollRunnable)
                        mainHandler.post(positionPollRunnable)
                    }
                    // With autoplay on and a next URL present, the next episode starts; otherwise
                    // the activity closes and onDestroy records the watch.
                    Player.STATE_ENDED -> {
                        ended = true
                        if (shouldAutoPlayNext()) startNextEpisode() else finish()
                    }
                    else -> {}
                }
            }
            // The error hides the spinner and shows the formatted message; the player stays until
            // retry or close.
            override fun onPlayerError(error: PlaybackException) {
                loadingView.visibility = View.GONE
                showError(formatError(error))
            }
        })
    }

    /** Setting autoPlayNext + Intent-Extras entscheiden, ob die Naechste-Folge-Wiedergabe startet. */
    private fun shouldAutoPlayNext(): Boolean {
        // Returns false with no next URL, so the autoplay setting is only read when there is
        // something to play.
        val nextUrl = intent.getStringExtra(EXTRA_NEXT_URL)
        if (nextUrl.isNullOrEmpty()) return false
        val app = applicationContext as CheckTvApp
        // Blocks until the settings flow gives its first value; called from the ended callback.
        return runBlocking { app.container.settings.autoPlayNext.first() }
    }

    /**
     * Startet PlayerActivity neu mit der Folge, deren Daten in den EXTRA_NEXT_* Intent-Extras
     * hinterlegt sind. Aktuellen Player sauber freigeben, Watch-History flushen.
     */
    private fun startNextEpisode() {
        // Does nothing without a next URL; absent or non-positive ids become null and are passed
        // on as -1.
        val nextUrl = intent.getStringExtra(EXTRA_NEXT_URL) ?: return
        val nextTitle = intent.getStringExtra(EXTRA_NEXT_TITLE) ?: ""
        val nextItemId = intent.getLongExtra(EXTRA_NEXT_ITEM_ID, -1L).takeIf { it > 0 }
        val seriesId = intent.getLongExtra(EXTRA_SERIES_ID, -1L).takeIf { it > 0 }
        // Ausstehenden Watch-Eintrag für diese Folge flushen
        ended = true
        // Releasing first copies the final position and duration that recordWatchHistory reads.
        releasePlayer()
        recordWatchHistory()
        // The new intent carries no EXTRA_NEXT_* values, so the episode started here shows no next
        // button and ends without autoplay.
        val nextIntent = Intent(this, PlayerActivity::class.java).apply {
            putExtra(EXTRA_URL, nextUrl)
            putExtra(EXTRA_TITLE, nextTitle)
            putExtra(EXTRA_IS_LIVE, false)
            putExtra(EXTRA_WATCH_TYPE, WatchType.EPISODE.name)
            putExtra(EXTRA_ITEM_ID, nextItemId ?: -1L)
            putExtra(EXTRA_SERIES_ID, seriesId ?: -1L)
            putExtra(EXTRA_START_AT_MS, 0L)
        }
        // The new activity starts before this one finishes; this one's onDestroy then runs its own
        // release and history steps.
        startActivity(nextIntent)
        finish()
    }

    /** Zeigt den Netflix-Style "Nächste Folge" Button wenn wir uns dem Ende nähern. */
    private fun checkNextEpisodeButtonVisibility() {
        // Runs each second from the poll and exits early when there is no button, no player or no
        // known duration.
        val btn = nextEpisodeButton ?: return
        val p = player ?: return
        val pos = p.currentPosition
        val dur = p.duration
        if (dur <= 0) return
        val remaining = dur - pos
        // Example: a 1800000 ms video at 1700000 ms leaves 100000 ms, inside the 150000 ms window,
        // so the button reads "Naechste Folge in 100s ▶"; at 1600000 ms, 200000 ms remain and it
        // is hidden.
        if (remaining in 0L..NEXT_BUTTON_THRESHOLD_MS) {
            btn.visibility = View.VISIBLE
            val secondsLeft = (remaining / 1000).coerceAtLeast(0)
            btn.text = "Naechste Folge in ${secondsLeft}s ▶"
        } else {
            btn.visibility = View.GONE
        }
    }

    /** Kreuz-Referenzen für die Helper-Methoden (in onCreate definiert). */
    private var nextEpisodeButton: android.widget.Button? = null

    private fun showError(message: String) {
        errorText.text = message
        errorOverlay.visibility = View.VISIBLE
        loadingView.visibility = View.GONE
    }

    /** Wandelt einen ExoPlayer-Fehler in eine nutzerfreundliche Meldung um. */
    private fun formatError(error: PlaybackException): String {
        val code = error.errorCodeName
        val cause = error.cause?.javaClass?.simpleName
        val detail = error.message ?: error.localizedMessage ?: "Unbekannter Fehler"
        // Network and HTTP failures, broken or unsupported containers and manifests, and decoder
        // failures each get a hint; any other code gets none.
        val hint = when (error.errorCode) {
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
            PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE,
            PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
            PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND ->
                "\n\nServer nicht erreichbar oder Datei nicht gefunden. Pruefe ob der Stream noch aktiv ist."
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED,
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED ->
                "\n\nDer Container/Stream ist kaputt oder im falschen Format."
            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
            PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED,
            PlaybackException.ERROR_CODE_DECODING_FAILED ->
                "\n\nCodec-Problem — der Stream nutzt ein Format das Dein Geraet nicht decodieren kann."
            else -> ""
        }
        val name = cause?.let { " ($it)" } ?: ""
        // Heading, detail, then the code name, the cause class in parentheses when there is one,
        // and the hint, e.g. "Fehler: ERROR_CODE_IO_BAD_HTTP_STATUS" followed by the network hint.
        return "Wiedergabe fehlgeschlagen\n\n$detail\n\nFehler: $code$name$hint"
    }

    /**
     * Assigned in onCreate before any channel switch can use it.
     */
    private lateinit var titleView: TextView

    private fun hideSystemUi() {
        // Falls back to the decor view while playerView is not built yet, as on the first call
        // from onCreate.
        val anchor = if (::playerView.isInitialized) playerView else window.decorView
        val controller = WindowInsetsControllerCompat(window, anchor)
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // Legacy-Fallback für Systeme, die WindowInsetsController nicht voll unterstützen
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            )
    }

    @SuppressLint("NewApi")
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Picture-in-picture params need API 26; below that, leaving the app lets onPause stop
        // playback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val activePlayer = player ?: return
            // Only a playing video enters picture-in-picture; a paused or absent player lets the
            // activity go to the background normally.
            if (activePlayer.isPlaying) {
                try {
                    val params = PictureInPictureParams.Builder()
                        .setAspectRatio(android.util.Rational(16, 9))
                        .setSourceRectHint(
                            android.graphics.Rect().also {
                                // The player view's on-screen rect tells the system where the
                                // window animation starts.
                                playerView.getGlobalVisibleRect(it)
                            }
                        )
                        .build()
                    enterPictureInPictureMode(params)
                } catch (_: Throwable) {
                    // Geraet oder System unterstuetzt kein PiP — kein Crash, einfach nichts tun
                }
            }
        }
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration,
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Im PiP-Modus Kontroller ausblenden — Window ist zu klein
        playerView.useController = !isInPictureInPictureMode
    }

    /**
     * Copies position and duration for retry and the history entry; the picture-in-picture check
     * keeps playback running in the small window.
     */
    override fun onPause() {
        super.onPause()
        player?.let {
            lastPositionMs = it.currentPosition
            val d = it.duration
            if (d > 0) durationMs = d
            // Im Hintergrund (ohne PiP) Wiedergabe pausieren
            if (!isInPictureInPictureMode) {
                it.playWhenReady = false
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Restarts playback on return, including a player the user paused before leaving.
        player?.playWhenReady = true
    }

    /**
     * The poll is removed first so it stops touching the player; release then copies the final
     * position before the entry is written.
     */
    override fun onDestroy() {
        mainHandler.removeCallbacks(positionPollRunnable)
        releasePlayer()
        recordWatchHistory()
        super.onDestroy()
    }

    /**
     * Captures the last position and duration before release, then clears both references; a
     * second call finds player null and only clears the view's player.
     */
    private fun releasePlayer() {
        player?.let {
            lastPositionMs = it.currentPosition
            val d = it.duration
            if (d > 0) durationMs = d
            it.release()
        }
        player = null
        if (::playerView.isInitialized) {
            playerView.player = null
        }
    }

    /** Trägt diesen Wiedergabe-Vorgang in die Watch-History ein, wenn genug Info vorhanden ist. */
    private fun recordWatchHistory() {
        // Skips the entry when the watch type extra is missing, the item id is absent or not
        // positive, or the type name matches no WatchType constant.
        val isLive = intent.getBooleanExtra(EXTRA_IS_LIVE, false)
        val watchTypeName = intent.getStringExtra(EXTRA_WATCH_TYPE) ?: return
        val itemId = intent.getLongExtra(EXTRA_ITEM_ID, -1L).takeIf { it > 0 } ?: return
        val seriesId = intent.getLongExtra(EXTRA_SERIES_ID, -1L).takeIf { it > 0 }
        val watchType = runCatching { WatchType.valueOf(watchTypeName) }.getOrNull() ?: return

        // Live streams store zero position and duration; VOD values are truncated to whole
        // seconds, e.g. 754999 ms becomes 754.
        val durationSec = if (isLive) 0 else (durationMs / 1000).toInt()
        val positionSec = if (isLive) 0 else (lastPositionMs / 1000).toInt()
        // Completed when live, when the end was reached, or when more than 90 percent was watched:
        // 2760 of 3000 s is 0.92 and counts, exactly 2700 of 3000 does not.
        val completed = isLive || ended ||
            (durationSec > 0 && positionSec.toDouble() / durationSec > 0.9)

        val app = applicationContext as CheckTvApp
        // The write runs outside the activity's lifecycle, so it can finish after the activity is
        // destroyed.
        GlobalScope.launch {
            app.container.repository.recordWatch(
                WatchEntry(
                    0L,
                    watchType,
                    itemId,
                    seriesId,
                    System.currentTimeMillis(),
                    positionSec,
                    durationSec,
                    completed,
                ),
            )
        }
    }

    /** Liefert einen MIME-Type anhand der URL-Endung (Query-String wird ignoriert). */
    private fun inferMimeType(url: String): String? {
        // Case is ignored and everything from the first question mark is dropped, e.g.
        // "Film.MKV?t=1" yields the Matroska type; an unknown ending returns null and no MIME type
        // is set.
        val lower = url.lowercase().substringBefore('?')
        return when {
            lower.endsWith(".m3u8") -> "application/x-mpegURL"
            lower.endsWith(".mpd") -> "application/dash+xml"
            lower.endsWith(".mkv") -> "application/x-matroska"
            lower.endsWith(".mp4") || lower.endsWith(".m4v") -> "video/mp4"
            lower.endsWith(".webm") -> "video/webm"
            lower.endsWith(".avi") -> "video/x-msvideo"
            else -> null
        }
    }

    // ----- Aktive IDs für D-Pad Up/Down (Channel-Switching) -----
    private val channelIds: MutableList<Long> = mutableListOf()
    /**
     * Index of the playing channel in channelIds; it stays -1 until the list loads or when the
     * item is not in it, which disables switching.
     */
    private var currentChannelIndex: Int = -1

    private val mainHandler = android.os.Handler(android.os.Looper.getMainLooper())

    /** 1-Sekunden-Tick zum Updaten der Next-Episode-Button-Sichtbarkeit. */
    private val positionPollRunnable = object : Runnable {
        // Reposts itself every second until removed; the ready state starts it and onDestroy stops
        // it.
        override fun run() {
            checkNextEpisodeButtonVisibility()
            mainHandler.postDelayed(this, 1000)
        }
    }

    private fun loadChannelListForSwitching() {
        // The playing channel's id is needed to find its place in the list; without one, switching
        // stays off.
        val itemId = intent.getLongExtra(EXTRA_ITEM_ID, -1L)
        if (itemId < 0) return
        val app = applicationContext as? CheckTvApp ?: return
        lifecycleScope.launch {
            try {
                val pl = app.container.repository.currentPlaylist() ?: return@launch
                // Loads up to 100000 channels of the current playlist as one page from offset 0,
                // keeping only their ids in list order.
                val page = app.container.repository.listChannels(pl.id, null, null, 0, 100_000)
                channelIds.clear()
                channelIds.addAll(page.items.map { it.id })
                currentChannelIndex = channelIds.indexOf(itemId)
            } catch (t: Throwable) {
                // Failures are only logged; the list stays as it was, and switching does nothing
                // while it is empty.
                android.util.Log.w("CheckTV", "Channel list load failed", t)
            }
        }
    }

    private var channelSwitchInProgress = false
    /**
     * Moves delta steps through channelIds, e.g. index 5 with delta -1 loads index 4; steps past
     * either end are ignored, not wrapped.
     */
    private fun switchChannel(delta: Int) {
        if (channelIds.isEmpty() || currentChannelIndex < 0) return
        // Debounce: zwei Sprünge gleichzeitig führen zu Race-Conditions.
        if (channelSwitchInProgress) return
        val newIdx = currentChannelIndex + delta
        if (newIdx < 0 || newIdx >= channelIds.size) return

        channelSwitchInProgress = true
        val app = applicationContext as? CheckTvApp
        if (app == null) { channelSwitchInProgress = false; return }
        lifecycleScope.launch {
            try {
                // An unknown channel ends the launch without changing the index; finally still
                // clears the guard.
                val ch = app.container.repository.getChannel(channelIds[newIdx]) ?: return@launch
                currentChannelIndex = newIdx
                // Nur die MediaItem-Quelle wechseln, der Player bleibt bestehen.
                val newItem = MediaItem.Builder()
                    .setUri(ch.streamUrl)
                    .also { b -> inferMimeType(ch.streamUrl)?.let { b.setMimeType(it) } }
                    .build()
                // Reuses the existing player and only swaps the source.
                player?.setMediaItem(newItem)
                player?.prepare()
                player?.playWhenReady = true
                streamUrl = ch.streamUrl
                titleView.text = ch.name
                titleView.visibility = android.view.View.VISIBLE
                // Cancels a pending hide from an earlier switch, so each new name stays for the
                // full three seconds.
                mainHandler.removeCallbacksAndMessages("title_hide")
                HandlerCompat.postDelayed(
                    mainHandler,
                    { titleView.visibility = android.view.View.GONE },
                    "title_hide",
                    3000,
                )
            } finally {
                channelSwitchInProgress = false
            }
        }
    }

    /**
     * URL the player currently plays, set in onCreate and after each channel switch and read by
     * retry.
     */
    private var streamUrl: String = ""

    /**
     * A true return consumes the key; keys not handled fall through to the default dispatch.
     */
    override fun dispatchKeyEvent(event: android.view.KeyEvent): Boolean {
        val isLive = intent.getBooleanExtra(EXTRA_IS_LIVE, false)
        if (event.action == android.view.KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                // Up goes to the previous list index, down to the next; on VOD these keys are left
                // to default handling.
                android.view.KeyEvent.KEYCODE_DPAD_UP, android.view.KeyEvent.KEYCODE_CHANNEL_UP -> {
                    if (isLive) { switchChannel(-1); return true }
                }
                android.view.KeyEvent.KEYCODE_DPAD_DOWN, android.view.KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                    if (isLive) { switchChannel(1); return true }
                }
                android.view.KeyEvent.KEYCODE_DPAD_LEFT, android.view.KeyEvent.KEYCODE_MEDIA_REWIND -> {
                    // 10s zurück (nur VOD)
                    if (!isLive) {
                        val p = player ?: return super.dispatchKeyEvent(event)
                        // Ten-second steps clamped at the start, e.g. 4000 ms rewinds to 0.
                        val newPos = (p.currentPosition - 10_000L).coerceAtLeast(0L)
                        p.seekTo(newPos); return true
                    }
                }
                android.view.KeyEvent.KEYCODE_DPAD_RIGHT, android.view.KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                    if (!isLive) {
                        val p = player ?: return super.dispatchKeyEvent(event)
                        // With an unknown duration there is no upper bound, and the seek goes 10 s
                        // ahead.
                        val maxPos = if (p.duration > 0) p.duration else Long.MAX_VALUE
                        val newPos = (p.currentPosition + 10_000L).coerceAtMost(maxPos)
                        p.seekTo(newPos); return true
                    }
                }
                // These keys toggle play/pause for live and VOD alike; centre and enter on a focused
                // button (next episode, retry, close) click it instead.
                android.view.KeyEvent.KEYCODE_DPAD_CENTER, android.view.KeyEvent.KEYCODE_ENTER,
                android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                    val p = player
                    val onButton = currentFocus is android.widget.Button &&
                        event.keyCode != android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                    // Without a player, or on a focused button, the key falls through to the
                    // default dispatch.
                    if (p != null && !onButton) {
                        if (p.isPlaying) p.pause() else p.play()
                        return true
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    companion object {
        private const val USER_AGENT = "CheckTV/1.0 (Android) ExoPlayer/Media3"
        private const val EXTRA_URL = "url"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_IS_LIVE = "isLive"
        private const val EXTRA_WATCH_TYPE = "watchType"
        private const val EXTRA_ITEM_ID = "itemId"
        private const val EXTRA_SERIES_ID = "seriesId"
        private const val EXTRA_START_AT_MS = "startAtMs"
        private const val EXTRA_NEXT_URL = "nextUrl"
        private const val EXTRA_NEXT_TITLE = "nextTitle"
        private const val EXTRA_NEXT_ITEM_ID = "nextItemId"
        // Ab wie vielen ms vor Ende-des-Videos der „Nächste Folge" Button erscheint
        private const val NEXT_BUTTON_THRESHOLD_MS = 150_000L

        /**
         * Startet den Player. Wenn watchType + itemId gesetzt sind, wird der Watch-History-Eintrag
         * automatisch gespeichert. startAtMs setzt die Startposition (z.B. Resume-Funktion).
         */
        fun start(
            context: Context,
            url: String,
            title: String,
            isLive: Boolean,
            watchType: WatchType? = null,
            itemId: Long? = null,
            seriesId: Long? = null,
            startAtMs: Long = 0L,
            nextUrl: String? = null,
            nextTitle: String? = null,
            nextItemId: Long? = null,
        ) {
            // Blocks the calling thread until the external player setting emits its first value.
            val app = context.applicationContext as CheckTvApp
            // With the external player on, the system's app chooser opens the stream instead.
            if (runBlocking { app.container.settings.externalPlayerEnabled.first() }) {
                // Any app accepting video may open the URL, via a chooser titled with the stream
                // title; extras, start position and history recording do not apply then.
                val view = Intent(Intent.ACTION_VIEW).setDataAndType(android.net.Uri.parse(url), "video/*")
                context.startActivity(Intent.createChooser(view, title))
                return
            }
            context.startActivity(
                Intent(context, PlayerActivity::class.java).apply {
                    putExtra(EXTRA_URL, url)
                    putExtra(EXTRA_TITLE, title)
                    putExtra(EXTRA_IS_LIVE, isLive)
                    // A null watch type or item id makes recordWatchHistory skip the entry;
                    // missing ids are stored as -1 because the id extras are plain longs.
                    putExtra(EXTRA_WATCH_TYPE, watchType?.name)
                    putExtra(EXTRA_ITEM_ID, itemId ?: -1L)
                    putExtra(EXTRA_SERIES_ID, seriesId ?: -1L)
                    putExtra(EXTRA_START_AT_MS, startAtMs)
                    // Next-episode extras are added only when given, so otherwise the button and
                    // autoplay stay off.
                    if (nextUrl != null) putExtra(EXTRA_NEXT_URL, nextUrl)
                    if (nextTitle != null) putExtra(EXTRA_NEXT_TITLE, nextTitle)
                    if (nextItemId != null) putExtra(EXTRA_NEXT_ITEM_ID, nextItemId)
                },
            )
        }
    }
}
