/*
 * Serializable game counters; each defaults to zero, so GameStats() starts empty.
 */
package app.evravik.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class GameStats(
    val staringWins: Int = 0,
    val staringLosses: Int = 0,
    val sticksThrown: Int = 0,
    val hidesFound: Int = 0
)
