package de.evdavio.phone.util

import android.content.Context
import android.os.Build
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Fängt uncaught exceptions ab und schreibt sie als Textdatei nach
 * `filesDir/crashes/`.
 *
 * Datei-Rotation: max 10 Crash-Reports aufbewahren, ältere werden gelöscht.
 */
object CrashReporter {

    private const val DIR_NAME = "crashes"
    /**
     * Counts only the timestamped reports; last_crash.txt is kept in addition, so at most 11 files
     * remain.
     */
    private const val MAX_FILES = 10
    private const val LAST_CRASH = "last_crash.txt"

    /** Installiert den Crash-Handler; ein vorher gesetzter Handler wird danach weiter aufgerufen. */
    fun install(context: Context) {
        // Capture the previous handler before replacing it so it still receives every crash.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching { writeCrash(context, thread, throwable) }
            prev?.uncaughtException(thread, throwable)
        }
    }

    /** Gibt die letzte Crash-Datei zurück, falls vorhanden. */
    fun lastCrash(context: Context): String? {
        val f = File(crashDir(context), LAST_CRASH)
        return if (f.exists()) f.readText() else null
    }

    /** Löscht alle gespeicherten Crash-Files. */
    fun clear(context: Context) {
        // This also removes last_crash.txt, so lastCrash returns null afterwards.
        crashDir(context).listFiles()?.forEach { it.delete() }
    }

    /**
     * Creates the directory on demand so callers can read or list it without checking first.
     */
    fun crashDir(context: Context): File {
        val dir = File(context.filesDir, DIR_NAME)
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    private fun writeCrash(context: Context, thread: Thread, throwable: Throwable) {
        val sw = StringWriter()
        val pw = PrintWriter(sw)
        val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY).format(Date())

        pw.println("=== CheckTV Crash ===")
        pw.println("Time:       $ts")
        pw.println("Thread:     ${thread.name}")
        pw.println("Device:     ${Build.MANUFACTURER} ${Build.MODEL}")
        pw.println("Android:    ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
        pw.println("ABI:        ${Build.SUPPORTED_ABIS.joinToString(",")}")
        pw.println()
        pw.println("--- Stack Trace ---")
        throwable.printStackTrace(pw)
        pw.flush()

        val text = sw.toString()
        val dir = crashDir(context)

        // Letzter Crash → direkt in last_crash.txt
        File(dir, LAST_CRASH).writeText(text)
        // Zusätzlich mit Timestamp
        val tsFile = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.GERMANY).format(Date())
        // Two crashes in the same second share a file name, and the later overwrites the earlier.
        // Rotation then keeps the ten newest by modification time: with 12 reports, the two oldest
        // are deleted.
        File(dir, "$tsFile.txt").writeText(text)

        // Rotation: alte Dateien löschen
        dir.listFiles { _, name -> name.endsWith(".txt") && name != LAST_CRASH }
            ?.sortedByDescending { it.lastModified() }
            ?.drop(MAX_FILES)
            ?.forEach { it.delete() }
    }
}
