package app.evravik.domain.model

import kotlinx.serialization.Serializable

/**
 * One past owner in the hand-down chain. [owner] is the display handle;
 * [giftFrom] is optional and absent unless set.
 */
@Serializable
data class ChainEntry(val owner: String, val since: Long, val giftFrom: String? = null)
