/*
 * Serializable notice record, and name falls back to null when it is missing from input.
 */
package app.evravik.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class Notice(
    val id: String,
    val type: String,
    val name: String? = null,
    val createdAt: Long,
)
