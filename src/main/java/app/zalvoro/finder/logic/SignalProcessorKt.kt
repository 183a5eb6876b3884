@file:JvmName("SignalProcessorKt")

package app.zalvoro.finder.logic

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
