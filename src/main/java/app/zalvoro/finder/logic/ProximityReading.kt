package app.zalvoro.finder.logic

/**
 * One immutable frame of proximity output.
 */
data class ProximityReading(
    val state: ProximityState,
    /** Smoothed signal, null if none is available. */
    val smoothed: Int?,
    /** Latest raw RSSI, null if never seen. */
    val raw: Int?,
    val trend: Trend,
    val unstable: Boolean,
    /** Milliseconds since the last packet, null if a packet was never seen. */
    val lastHeardMillisAgo: Long?,
    val packetCount: Int
) {
    companion object {
        /**
         * Frame before any packet: null values mean never seen, with zero packets and unknown
         * trend.
         */
        fun searching() = ProximityReading(
            state = ProximityState.SEARCHING,
            smoothed = null,
            raw = null,
            trend = Trend.UNKNOWN,
            unstable = false,
            lastHeardMillisAgo = null,
            packetCount = 0
        )
    }
}
