package app.zalvoro.finder

/** Top-level screens. */
enum class Screen { HOME, JOIN, FINDING, ENDED, CHECKLIST }
