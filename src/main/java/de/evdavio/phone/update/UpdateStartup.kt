package de.evdavio.phone.update

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.pm.PackageInfoCompat
import de.evdavio.phone.di.AppContainer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

private const val CHECK_INTERVAL_MS = 24L * 60 * 60 * 1000

/**
 * A forced update or one below the minimum supported version is always offered; otherwise only
 * when the user has not already postponed exactly this version.
 */
fun shouldOfferUpdate(info: UpdateInfo, currentVersionCode: Int, dismissedVersion: Long): Boolean =
    info.forceUpdate || currentVersionCode < info.minSupportedVersion || info.versionCode.toLong() != dismissedVersion

/** Checks for an app update at most once per 24 hours and shows the update dialog when one is offered. */
@Composable
fun StartupUpdateCheck(container: AppContainer) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val downloader = remember { ApkDownloader(context, container.httpClient) }
    var offered by remember { mutableStateOf<UpdateInfo?>(null) }

    LaunchedEffect(Unit) {
        val settings = container.settings
        val now = System.currentTimeMillis()
        if (now - settings.lastUpdateCheckAt.first() < CHECK_INTERVAL_MS) return@LaunchedEffect
        // Stored before the request, so a failed check also waits for the next interval.
        settings.setLastUpdateCheckAt(now)
        val versionCode = PackageInfoCompat.getLongVersionCode(
            context.packageManager.getPackageInfo(context.packageName, 0),
        ).toInt()
        val info = container.updateChecker().check(versionCode) ?: return@LaunchedEffect
        if (shouldOfferUpdate(info, versionCode, settings.lastUpdateDismissedVersion.first())) offered = info
    }

    val info = offered ?: return
    UpdateDialog(
        info = info,
        downloader = downloader,
        scope = scope,
        onLater = {
            scope.launch { container.settings.setLastUpdateDismissedVersion(info.versionCode.toLong()) }
            offered = null
        },
        // A forced update keeps the dialog up; otherwise it closes once the installer starts.
        onInstallTriggered = { if (!info.forceUpdate) offered = null },
    )
}
