package de.evdavio.phone.data.model

/** Verbindungslimit-Status. max=0 → kein Verbindungslimit. */
data class ConnectionStatus(val active: Int, val max: Int) {
    /** True, wenn das Verbindungslimit erreicht ist. */
    val limitReached: Boolean get() = max > 0 && active >= max
}
