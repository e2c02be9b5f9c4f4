/*
 * Serializable event pairing an unrestricted type string with the Long time it occurred.
 */
package app.evravik.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class StoneEvent(
    val at: Long,
    val type: String,
)
