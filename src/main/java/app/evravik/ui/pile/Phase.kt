package app.evravik.ui.pile

/**
 * Phases of the pile's motion: at rest, falling apart, returning home.
 */
enum class Phase { REST, FALLING, RETURNING }
