/*
 * Maps each auto-sync mode to a stored key, a display label and an interval in milliseconds; a
 * null or unrecognised key falls back to OFF.
 */
package de.evdavio.phone.data.settings

/** Taeglich/woechentlich automatischer Sync. OFF (Intervall 0) = aus (Default). */
enum class AutoSyncMode(val key: String, val label: String, val intervalMs: Long) {
    OFF("off", "Aus", 0L),
    /**
     * The interval is 86,400,000 ms, one day.
     */
    DAILY("daily", "Taeglich", 24L * 60 * 60 * 1000),
    /**
     * The interval is 604,800,000 ms, seven days.
     */
    WEEKLY("weekly", "Woechentlich", 7L * 24 * 60 * 60 * 1000);

    companion object {
        fun fromKey(key: String?): AutoSyncMode =
            entries.firstOrNull { it.key == key } ?: OFF
    }
}
