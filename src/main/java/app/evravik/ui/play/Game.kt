package app.evravik.ui.play

/** The three mini-games. */
enum class Game { STARE, STICK, HIDE }
