/*
 * Sealed set of update states: idle, download progress as downloaded and total counts, a file
 * ready to install, or a failure message.
 */
package de.evdavio.phone.update

import java.io.File

sealed class UpdatePhase {
    object Idle : UpdatePhase()
    data class Downloading(val downloaded: Long, val total: Long) : UpdatePhase()
    data class ReadyToInstall(val file: File) : UpdatePhase()
    data class Failed(val message: String) : UpdatePhase()
}
