package app.zalvoro.finder.logic

/** Screen states the search experience can be in. */
enum class ProximityState {
    /**
     * Initial state, as produced by ProximityReading.searching().
     */
    SEARCHING,
    FRIEND_DETECTED,
    GETTING_CLOSER,
    GETTING_FARTHER,
    VERY_CLOSE,
    HOLDING,
    SIGNAL_LOST
}
