package app.evravik.ui.pile

/**
 * Private at top level, so only this file can use it.
 */
private enum class Phase { REST, FALLING, RETURNING }
