package app.zalvoro.finder.logic

/** One RSSI measurement taken at [tMillis]. */
data class Sample(val tMillis: Long, val rssi: Int)
