/*
 * Serializable record of a pending gift; the message is optional and defaults to null.
 */
package app.evravik.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class PendingGift(
    val id: String,
    val fromName: String,
    val message: String? = null,
    val createdAt: Long,
)
