package app.evravik.domain.model

import kotlinx.serialization.Serializable

/**
 * A post we sent, recorded on our side.
 */
@Serializable
data class SentPost(
    val code: String,
    val senderToken: String? = null,
    val name: String,
    val kind: String = "pebble",
    val createdAt: Long = 0L,
    val eye: String? = null,
    val url: String? = null,
    val seen: Boolean = false,
    val orderId: String? = null,
    val pending: Boolean = false,
    val seenOrdered: Boolean = false,
    val locked: Boolean = false
)
