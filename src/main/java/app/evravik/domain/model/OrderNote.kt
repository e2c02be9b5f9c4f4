/*
 * Serializable record of an order's product with optional stone and gift details.
 */
package app.evravik.domain.model

import kotlinx.serialization.Serializable

/**
 * Absent optional fields decode as null or an empty list.
 */
@Serializable
data class OrderNote(
    val orderId: String,
    val product: String,
    val stoneId: String? = null,
    val giftName: String? = null,
    val stoneIdsBefore: List<String> = emptyList()
)
