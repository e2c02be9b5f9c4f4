/*
 * Serializable record of remaining trial days, a custody flag and a Long time value.
 */
package app.evravik.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class ServerState(
    val trialDaysLeft: Int,
    val inCustody: Boolean,
    val at: Long,
)
