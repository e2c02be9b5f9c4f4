package app.evravik.ui.post

/** Compose mode: a dice throw, or a wish. */
enum class PostMode { DICE, WISH }
