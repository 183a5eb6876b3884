package app.zalvoro.finder.logic

/**
 * Streaming SignalProcessor.
 *
 * Adds "held reading" behaviour:
 *  - liveMs    : packets newer than this = LIVE
 *  - staleMs   : packets older than this = SIGNAL_LOST
 *  - smoothingHorizonMs : window for smoothed RSSI / very-close gate
 */
class SignalProcessor(
    val medianWindow: Int = 5,
    // Live window: a packet is "live" if received within this; older packets
    // give a HOLDING reading.
    val liveMs: Long = 2_500L,
    // After this much time with NO packet, the reading becomes SIGNAL_LOST.
    val staleMs: Long = 8_000L,
    // Stability horizon used for smoothing + VERY CLOSE gating. Bigger = more
    // stable, but more lag.
    val smoothingHorizonMs: Long = 6_000L,
    // VERY CLOSE gate: smoothed >= veryCloseRssi with spread <= veryCloseMaxSpread
    // and at least veryCloseMinPackets within veryClosePacketWindowMs, OR
    // smoothed >= veryCloseStrongRssi.
    val veryCloseRssi: Int = -58,
    val veryCloseStrongRssi: Int = -42,
    val veryCloseMaxSpread: Int = 12,
    val veryCloseMinPackets: Int = 2,
    val veryClosePacketWindowMs: Long = 4_000L,
    // Trend: smoothed RSSI compared against the median of samples aged
    // between trendLookbackMs and trendLookbackMs + trendBucketMs.
    val trendLookbackMs: Long = 2_000L,
    val trendBucketMs: Long = 10_000L,
    val trendDelta: Int = 4,
    // Minimum packets before we leave SEARCHING
    val minPacketsToDetect: Int = 2,
    val unstableSpread: Int = 12,
    val historyLimit: Int = 80
) {
    private val samples = ArrayDeque<Sample>()

    fun reset() { samples.clear() }

    /**
     * Samples are kept in arrival order, so the newest is last; once historyLimit is passed the
     * oldest are dropped.
     */
    fun add(sample: Sample) {
        samples.addLast(sample)
        while (samples.size > historyLimit) samples.removeFirst()
    }

    fun recent(): List<Sample> = samples.toList()

    fun evaluate(now: Long): ProximityReading {
        val last = samples.lastOrNull() ?: return ProximityReading.searching()
        // Negative when the newest sample's timestamp is after now; such a reading is then neither
        // stale nor held.
        val heardAgo = now - last.tMillis

        // Not enough samples yet.
        if (samples.size < minPacketsToDetect) {
            // Below the min-packet floor the state stays SEARCHING; the age of the
            // last packet is only reported once it is older than staleMs.
            return if (heardAgo > staleMs) {
                ProximityReading.searching().copy(lastHeardMillisAgo = heardAgo, packetCount = samples.size)
            } else {
                ProximityReading.searching().copy(packetCount = samples.size)
            }
        }

        // Signal fully lost — long gap.
        if (heardAgo > staleMs) {
            return ProximityReading(
                state = ProximityState.SIGNAL_LOST,
                smoothed = null,
                raw = null,
                trend = Trend.UNKNOWN,
                unstable = false,
                lastHeardMillisAgo = heardAgo,
                packetCount = samples.size
            )
        }

        // Choose samples for the smoothed estimate: prefer the smoothing horizon,
        // else fall back to the most-recent medianWindow samples.
        val poolWindow = samples
            .filter { (now - it.tMillis).let { a -> a in 0..smoothingHorizonMs } }
            .takeLast(medianWindow)
        // Never empty, because samples has at least minPacketsToDetect entries here, so maxOf and
        // minOf below cannot throw.
        val pool = if (poolWindow.isNotEmpty()) poolWindow else samples.takeLast(medianWindow)
        val rssi = median(pool.map { it.rssi })
        val maxR = pool.maxOf { it.rssi }
        val minR = pool.minOf { it.rssi }
        val spread = maxR - minR
        // A wide spread marks the signal unstable only when the pool has at least three samples.
        val unstable = pool.size >= 3 && spread > unstableSpread

        // Held-reading: packet too old to be "live", but within staleMs grace.
        if (heardAgo > liveMs) {
            // Trend is always reported as STABLE while holding and is not computed.
            return ProximityReading(
                state = ProximityState.HOLDING,
                smoothed = rssi,
                raw = last.rssi,
                trend = Trend.STABLE,
                unstable = unstable,
                lastHeardMillisAgo = heardAgo,
                packetCount = samples.size
            )
        }

        // Trend calculation
        val olderBucket = samples.filter {
            val age = now - it.tMillis
            // With the defaults this keeps samples aged from 2000 ms up to, but not including,
            // 12000 ms.
            age < (trendLookbackMs + trendBucketMs) && age >= trendLookbackMs
        }
        val trend = if (olderBucket.size >= 2) {
            val olderMedian = median(olderBucket.map { it.rssi })
            // For example, a smoothed value of -60 against an older median of -65 gives a delta of
            // 5, which is at least 4, so the trend is CLOSER.
            val delta = rssi - olderMedian
            when {
                delta >= trendDelta  -> Trend.CLOSER
                delta <= -trendDelta -> Trend.FARTHER
                else                 -> Trend.STABLE
            }
        } else Trend.UNKNOWN

        // VERY CLOSE gate
        val packetsInVClose = samples.count {
            val age = now - it.tMillis
            age in 0..veryClosePacketWindowMs
        }
        val steadyVeryClose = rssi >= veryCloseRssi &&
                              spread <= veryCloseMaxSpread &&
                              packetsInVClose >= veryCloseMinPackets &&
                              pool.size >= veryCloseMinPackets
        // The strong gate ignores spread and the packet-window count.
        val strongVeryClose = rssi >= veryCloseStrongRssi &&
                              pool.size >= veryCloseMinPackets
        val veryClose = steadyVeryClose || strongVeryClose

        // VERY_CLOSE takes priority over any trend.
        val state = when {
            veryClose -> ProximityState.VERY_CLOSE
            trend == Trend.CLOSER  -> ProximityState.GETTING_CLOSER
            trend == Trend.FARTHER -> ProximityState.GETTING_FARTHER
            else -> ProximityState.FRIEND_DETECTED
        }

        return ProximityReading(
            state = state,
            smoothed = rssi,
            raw = last.rssi,
            trend = trend,
            unstable = unstable,
            lastHeardMillisAgo = heardAgo,
            packetCount = samples.size
        )
    }

    /**
     * For an even count this takes the upper middle value, so [-70, -60] gives -60. An empty list
     * would throw, but callers only pass non-empty lists.
     */
    private fun median(values: List<Int>): Int {
        val sorted = values.sorted()
        return sorted[sorted.size / 2]
    }
}

/**
 * Adding a ProximityState means adding a branch here, because this when must cover every value.
 */
fun ProximityState.label(): String = when (this) {
    ProximityState.SEARCHING       -> "Searching"
    ProximityState.FRIEND_DETECTED -> "Friend detected"
    ProximityState.GETTING_CLOSER  -> "Getting closer"
    ProximityState.GETTING_FARTHER -> "Getting farther"
    ProximityState.VERY_CLOSE      -> "Very close"
    ProximityState.HOLDING         -> "Holding last reading"
    ProximityState.SIGNAL_LOST     -> "Signal lost"
}
