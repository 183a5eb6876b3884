package app.zalvoro.finder.ui
