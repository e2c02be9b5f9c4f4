/*
 * Stages of the stare mini-game, ending in a win or a loss.
 */
package app.evravik.ui.play

enum class StarePhase { READY, COUNTDOWN, STARING, WON, LOST }
