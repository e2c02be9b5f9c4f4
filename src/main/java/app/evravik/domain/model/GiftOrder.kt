/*
 * Serializable gift order where only token is required; every other field defaults to null.
 */
package app.evravik.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class GiftOrder(
    val token: String,
    val email: String? = null,
    val recipientName: String? = null,
    val message: String? = null,
    val error: String? = null
)
