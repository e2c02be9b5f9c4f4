/*
 * Stages of the hide mini-game: ready, counting, then found.
 */
package app.evravik.ui.play

enum class HidePhase { READY, COUNTING, FOUND }
