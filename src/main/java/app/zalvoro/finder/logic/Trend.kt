/*
 * Names the movement directions that signal-strength evaluation reports between readings.
 */
package app.zalvoro.finder.logic

/**
 * UNKNOWN covers a lost signal or fewer than two older samples to compare.
 */
enum class Trend { UNKNOWN, CLOSER, FARTHER, STABLE }
