/*
 * Serializable stone record; wornEye may be null, and kind defaults to "pebble" when omitted.
 */
package app.evravik.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class PileStone(
    val seed: Long,
    val wornEye: String?,
    val name: String,
    val kind: String = "pebble",
)
